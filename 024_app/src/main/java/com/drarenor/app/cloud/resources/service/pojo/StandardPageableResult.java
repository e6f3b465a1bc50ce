package com.drarenor.app.cloud.resources.service.pojo;

import java.util.List;

import lombok.Data;

/**
 * 標準分頁結果 of a usage details source; pageCount stays null when the source leaves it out.
 */
@Data
public class StandardPageableResult<T> {
    private Integer currentPage;
    private Integer pageSize;
    /**
     * rowCount is a Long, so totals beyond the int range still fit.
     */
    private Long rowCount;
    private Integer pageCount;
    private List<T> data;
}
