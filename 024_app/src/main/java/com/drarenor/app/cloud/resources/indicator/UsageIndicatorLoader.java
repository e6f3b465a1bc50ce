/*
 * Read contract for indicators: lookup by id or of all entries, separately for regular, virtual
 * and top-level ones.
 */
package com.drarenor.app.cloud.resources.indicator;

import java.util.List;

public interface UsageIndicatorLoader {
    /**
     * 载入指标信息
     */
    UsageIndicator load(String id);

    /**
     * 载入该初始化的指标
     */
    List<UsageIndicator> load();

    /**
     * 载入虚拟的指标信息
     */
    UsageIndicator loadVirtually(String id);

    /**
     * 载入虚拟的指标
     */
    List<UsageIndicator> loadVirtually();

    /**
     * 载入一级节点
     */
    BaseUsageIndicator loadPrimary(String id);

    /**
     * 载入一级节点
     */
    List<BaseUsageIndicator> loadPrimary();
}
