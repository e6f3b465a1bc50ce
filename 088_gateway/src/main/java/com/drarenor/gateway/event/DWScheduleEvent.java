/*
 * Implementations read the call's parameters and report success, message and data in a
 * DWScheduleEventResult, whose event name comes from the implementing class.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

/**
 * 租户排程的停用(doInvoke)与启用(doInvokeForActive)时执行的事件; 实作向 DWScheduleEventConfig 注册
 */
public interface DWScheduleEvent {

    DWScheduleEventResult doInvoke(DWDefaultParameters parameters) throws Exception;

    DWScheduleEventResult doInvokeForActive(DWDefaultParameters parameters) throws Exception;
}
