/*
 * Declares controls for starting and stopping an invocation schedule and a dump schedule, running
 * one dump, and reading schedule info.
 */
package com.drarenor.app.cloud.resources.test.rss;

import com.drarenor.app.service.DWService;

/**
 * rss测试服务
 */
public interface IRssTestService extends DWService {

    Object startInvocationSchedule(int interval);
    Object stopInvocationSchedule();

    Object startDumpSchedule();
    Object stopDumpSchedule();
    Object dumpNativeMemoryTrackingInfo();

    Object getScheduleInfo() throws Exception;

}
