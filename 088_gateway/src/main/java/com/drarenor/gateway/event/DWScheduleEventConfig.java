/*
 * Keeps schedule events in one static list; register appends to it and getEventList returns that
 * same live list, so callers see later registrations.
 */
package com.drarenor.gateway.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 已注册的排程事件, 依注册顺序
 */
public class DWScheduleEventConfig {

    private static final Log log = LogFactory.getLog(DWScheduleEventConfig.class);

    /**
     * CopyOnWriteArrayList lets threads register and iterate without locking; an iterator sees the
     * list as it was when iteration began.
     */
    private static final List<DWScheduleEvent> events = new CopyOnWriteArrayList<>();

    public static void register(DWScheduleEvent event) {
        // Null is logged and dropped; duplicates are not checked, so one event registered twice is
        // added twice.
        if (event == null) {
            log.error("[DWScheduleEventConfig] event is null!");
            return;
        }
        events.add(event);
    }

    public static List<DWScheduleEvent> getEventList() {
        return events;
    }
}
