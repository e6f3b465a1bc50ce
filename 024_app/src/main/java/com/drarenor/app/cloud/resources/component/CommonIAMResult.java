package com.drarenor.app.cloud.resources.component;

import lombok.Data;

/**
 * IAM's answer carrying one object in "data".
 */
@Data
public class CommonIAMResult<T> {
    /**
     * Null when the answer carries no data.
     */
    private T data;
}
