package com.drarenor.app.cloud.resources.service.pojo.cost;

import lombok.Data;

/**
 * 成本核算 of an ISV's year-month (a crusc_cost_accounting_master row). Status: 0 not settled,
 * 1 settled, 2 frozen. A settled month can be frozen and unfrozen; only an unfrozen one can be
 * settled (again).
 */
@Data
public class DWCostAccounting {
    public static final byte STATUS_NOT_SETTLED = 0;
    public static final byte STATUS_SETTLED = 1;
    public static final byte STATUS_FREEZED = 2;

    private Long id;
    private String isv;
    private Integer year;
    private Integer month;
    /**
     * A new object starts at 0, which is not settled.
     */
    private byte status;

    public boolean isFreezed() {
        return this.status == STATUS_FREEZED;
    }

    public boolean canFreeze() {
        // Frozen counts too, so the same check allows unfreezing a frozen month.
        return this.status == STATUS_SETTLED || this.status == STATUS_FREEZED;
    }

    public boolean canSettle() {
        // Both not settled and settled pass; only frozen blocks settling.
        return this.status != STATUS_FREEZED;
    }
}
