/*
 * A plain holder of a table name and rows as string-keyed maps, each exposed through a getter with
 * no added logic.
 */
package com.drarenor.app.data;

import java.util.List;
import java.util.Map;

/**
 * 简单结构的DataTable
 *
 */
@Deprecated
public class DWSimpleDataTable {
    private String name;
    private List<Map<String, Object>> rows;

    public String getName() {
        return name;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
