package com.drarenor.gateway.service.permission.metadata;

/**
 * 订阅 API 授权次数的扣减方式: 依设定(CONFIG)、呼叫后自动扣减(AUTO)、由服务自行扣减(MANUAL)
 */
public enum DWDeductCountMode {
    /**
     * CONFIG is the default of DWAPIPermission.autoDeductMode.
     */
    CONFIG, AUTO, MANUAL
}
