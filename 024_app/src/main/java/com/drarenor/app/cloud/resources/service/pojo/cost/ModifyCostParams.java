package com.drarenor.app.cloud.resources.service.pojo.cost;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 修改費用參數: a usage row of the cost accounting, its new cost and unit cost (each kept when
 * null) and why.
 */
@Data
public class ModifyCostParams {
    private Long id;
    /**
     * BigDecimal keeps the exact decimal cost, with no binary rounding.
     */
    private BigDecimal cost;
    private BigDecimal unitCost;
    private String modifyReason;
}
