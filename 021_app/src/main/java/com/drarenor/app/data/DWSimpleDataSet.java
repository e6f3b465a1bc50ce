/*
 * A plain holder of a list of simple tables, exposed through one getter.
 */
package com.drarenor.app.data;

import java.util.List;

/**
 * 简单结构的DataSet
 *
 */
@Deprecated
public class DWSimpleDataSet {
    private List<DWSimpleDataTable> tables;

    public List<DWSimpleDataTable> getTables() {
        return tables;
    }
}
