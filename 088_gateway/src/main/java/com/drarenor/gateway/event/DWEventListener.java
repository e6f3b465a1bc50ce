package com.drarenor.gateway.event;

/**
 * 事件监听器: 以 Spring bean 注册, 依其类型参数收到对应的事件
 */
public interface DWEventListener<E extends DWEvent> {

    /**
     * The result returned here is one entry of the list that publishEvent returns.
     */
    DWEventProcessResult<E> onEvent(E event) throws Exception;
}
