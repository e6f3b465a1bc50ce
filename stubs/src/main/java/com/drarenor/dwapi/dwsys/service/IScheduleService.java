// Stand-in for the maker's DWSys API library (com.drarenor.dwapi): the system schedule service.
package com.drarenor.dwapi.dwsys.service;

import java.util.List;
import java.util.Map;

public interface IScheduleService {

    /** Adds a schedule from its row (schedule_id, job_name, time, ...); returns the stored row. */
    Object addSchedule(Map<String, Object> scheduleParameters) throws Exception;

    /** The stored row of the schedule, or null when there is none. */
    Object getScheduleInfo(String scheduleId) throws Exception;

    Object removeSchedule(List<String> scheduleIds) throws Exception;
}
