package com.drarenor.app.cloud.resources.service.pojo;

import java.util.List;

import lombok.Data;

/**
 * 全量結果 of a usage details source: every row at once, without paging.
 */
@Data
public class FullResult<T> {
    /**
     * Lombok sets no default, so data stays null until it is set.
     */
    private List<T> data;
}
