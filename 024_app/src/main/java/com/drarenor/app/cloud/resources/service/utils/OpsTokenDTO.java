package com.drarenor.app.cloud.resources.service.utils;

import lombok.Data;

/**
 * The token the ops platform issues for a user.
 */
@Data
public class OpsTokenDTO {
    private String token;
}
