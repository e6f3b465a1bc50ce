// Stand-in for the maker's DWSys API library (com.drarenor.dwapi): a schedule register kept in this process's memory. It
// stores, returns and removes schedule rows; it does not run jobs (the schedule server does).
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.dwapi.dwsys.service.IScheduleService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleService implements IScheduleService {

    private final Map<String, Map<String, Object>> schedules = new ConcurrentHashMap<>();

    @Override
    public Object addSchedule(Map<String, Object> scheduleParameters) {
        Object scheduleId = scheduleParameters.get("schedule_id");
        if (scheduleId == null || scheduleId.toString().isEmpty()) {
            throw new IllegalArgumentException("schedule_id is required");
        }
        if (schedules.putIfAbsent(scheduleId.toString(), new LinkedHashMap<>(scheduleParameters)) != null) {
            throw new IllegalStateException("Schedule " + scheduleId + " already exists");
        }
        return schedules.get(scheduleId.toString());
    }

    @Override
    public Object getScheduleInfo(String scheduleId) {
        return schedules.get(scheduleId);
    }

    /** Returns how many schedules were removed. */
    @Override
    public Object removeSchedule(List<String> scheduleIds) {
        return scheduleIds.stream().filter(id -> schedules.remove(id) != null).count();
    }
}
