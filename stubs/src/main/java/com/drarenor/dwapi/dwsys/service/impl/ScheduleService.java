// Stand-in for the maker's DWSys API library (com.drarenor.dwapi): the system schedule service. When the program runs the
// scheduler (scheduleEnabled=true: bean DWScheduleContext), it hands each call on to it, so schedules are stored in the
// schedule tables and run by Quartz; else it keeps the schedule rows in this process's memory and runs no jobs.
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.dwapi.dwsys.service.IScheduleService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ScheduleService implements IScheduleService, ApplicationContextAware {

    private final Map<String, Map<String, Object>> schedules = new ConcurrentHashMap<>();

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The program's scheduler, or null when it runs none. */
    private DWScheduleContext scheduleContext() {
        return applicationContext != null && applicationContext.containsBean(DWScheduleContext.BEAN_NAME)
                ? applicationContext.getBean(DWScheduleContext.BEAN_NAME, DWScheduleContext.class) : null;
    }

    /** The program's scheduler; fails when it runs none. */
    private DWScheduleContext runningScheduleContext() {
        DWScheduleContext scheduleContext = scheduleContext();
        if (scheduleContext == null) {
            throw new IllegalStateException("The program runs no scheduler (scheduleEnabled=true)");
        }
        return scheduleContext;
    }

    @Override
    public Object addSchedule(Map<String, Object> paramMap) throws Exception {
        DWScheduleContext scheduleContext = scheduleContext();
        if (scheduleContext != null) {
            return scheduleContext.addSchedule(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap));
        }
        Object scheduleId = paramMap.get("schedule_id");
        if (scheduleId == null || scheduleId.toString().isEmpty()) {
            throw new IllegalArgumentException("schedule_id is required");
        }
        if (schedules.putIfAbsent(scheduleId.toString(), new LinkedHashMap<>(paramMap)) != null) {
            throw new IllegalStateException("Schedule " + scheduleId + " already exists");
        }
        return schedules.get(scheduleId.toString());
    }

    @Override
    public Object getScheduleInfo(String scheduleId) throws Exception {
        DWScheduleContext scheduleContext = scheduleContext();
        return scheduleContext != null ? scheduleContext.getScheduleInfo(scheduleId) : schedules.get(scheduleId);
    }

    /** Returns how many schedules were removed (the scheduler's answer when it runs one). */
    @Override
    public Object removeSchedule(List<String> scheduleIds) throws Exception {
        DWScheduleContext scheduleContext = scheduleContext();
        if (scheduleContext != null) {
            return scheduleContext.deleteSchedule(scheduleIds);
        }
        return scheduleIds.stream().filter(id -> schedules.remove(id) != null).count();
    }

    @Override
    public Object executeJob(Map<String, Object> paramMap) throws Exception {
        return runningScheduleContext().executeJob(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap));
    }

    @Override
    public Object recoverWorkerData(Map<String, Object> paramMap) throws Exception {
        return runningScheduleContext().recoverWorkerData(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(paramMap));
    }

    @Override
    public Object getWorkerConfig() throws Exception {
        return runningScheduleContext().getWorkerConfig();
    }
}
