/*
 * Adds an indicator to a registry; UsageIndicatorInstanceLoader implements it.
 */
package com.drarenor.app.cloud.resources.indicator;

public interface UsageIndicatorRegister {
    /**
     * 注册指标信息
     */
    void register(UsageIndicator indicator);
}
