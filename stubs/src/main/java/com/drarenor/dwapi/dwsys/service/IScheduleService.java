// Stand-in for the maker's DWSys API library (com.drarenor.dwapi): the system schedule service, which the web program's
// container serves as group DWSys (/restful/service/DWSys/IScheduleService/<method>).
package com.drarenor.dwapi.dwsys.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface IScheduleService extends DWService {

    /** Adds a schedule from its row (schedule_id, job_name, time, ...); returns the stored row. */
    Object addSchedule(Map<String, Object> paramMap) throws Exception;

    /** The stored row of the schedule, or null when there is none. */
    Object getScheduleInfo(String scheduleId) throws Exception;

    Object removeSchedule(List<String> scheduleIds) throws Exception;

    /** Runs a schedule's job now (schedule_id, job_name, module_name, schedule_param), recorded like any run. */
    Object executeJob(Map<String, Object> paramMap) throws Exception;

    /** A distributed worker adds again the schedule whose rows its master sends. */
    Object recoverWorkerData(Map<String, Object> paramMap) throws Exception;

    /** A distributed master hands a starting worker its name and database (a worker asks before it has a token). */
    @AllowAnonymous
    Object getWorkerConfig() throws Exception;
}
