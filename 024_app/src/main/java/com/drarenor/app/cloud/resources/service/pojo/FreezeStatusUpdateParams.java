/*
 * Adds a freeze flag, false by default, to the ISV cost query parameters.
 */
package com.drarenor.app.cloud.resources.service.pojo;

/**
 * 更新冻结状态参数
 *
 */
public class FreezeStatusUpdateParams extends CloudAreaISVCostQueryParams {
    private Boolean freeze = false;

    /**
     * A null flag reads as false.
     */
    public boolean getFreeze() {
        if (this.freeze == null) {
            return false;
        }
        return this.freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
