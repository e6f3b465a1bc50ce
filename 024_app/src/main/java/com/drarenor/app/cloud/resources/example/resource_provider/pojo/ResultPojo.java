package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

import java.util.List;

import lombok.Data;

/**
 * One page of rows a resource provider answers with; collectors read it as a
 * StandardPageableResult.
 */
@Data
public class ResultPojo<T> {
    private int currentPage;
    private int pageSize;
    /**
     * rowCount and pageCount are totals over all pages; currentPage and pageSize describe this
     * page.
     */
    private long rowCount;
    private long pageCount;
    private List<T> data;
}
