/*
 * Adds an insertion-ordered set of indicator ids to the ISV cost parameters.
 */
package com.drarenor.app.cloud.resources.service.pojo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 更新ISVCost年月指标参数
 *
 */
public class ISVCostYearMonthIndicatorUpdateParams extends CloudAreaISVCostQueryParams {
    private LinkedHashSet<String> indicatorIdList;

    /**
     * Never returns null: an unset set gives an empty set, otherwise a read-only view that keeps
     * insertion order.
     */
    public Set<String> getIndicatorIdList() {
        if(this.indicatorIdList == null){
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(this.indicatorIdList);
    }

    public void setIndicatorIdList(LinkedHashSet<String> indicatorIdList) {
        this.indicatorIdList = indicatorIdList;
    }
}
