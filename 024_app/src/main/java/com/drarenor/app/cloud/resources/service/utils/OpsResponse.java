package com.drarenor.app.cloud.resources.service.utils;

import lombok.Data;

/**
 * An answer of the ops platform: its data.
 */
@Data
public class OpsResponse<T> {
    /**
     * This class is generic, so one class wraps every payload type, such as OpsTokenDTO.
     */
    private T data;
}
