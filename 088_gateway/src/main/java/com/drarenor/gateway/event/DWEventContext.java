package com.drarenor.gateway.event;

import java.util.List;

/**
 * 发布事件给所有对应的监听器, 回传每个监听器的处理结果
 */
public interface DWEventContext {

    <E extends DWEvent> List<DWEventProcessResult<E>> publishEvent(E event);
}
