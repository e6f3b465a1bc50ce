package com.drarenor.app.cloud.resources.dao;

import com.drarenor.app.cloud.resources.indicator.pojo.StatsColumnType;
import com.drarenor.app.dao.DWQueryValueOperator;

import java.util.List;

import lombok.Data;

/**
 * 统计列条件: a stats column named by its type (the table maps it to its column), compared with the
 * values by the operator.
 */
@Data
public class DWQueryStatsColumnType {
    /**
     * A column type rather than a column name, so one condition fits tables whose column names
     * differ.
     */
    private StatsColumnType type;
    private DWQueryValueOperator operator;
    private List<Object> values;
}
