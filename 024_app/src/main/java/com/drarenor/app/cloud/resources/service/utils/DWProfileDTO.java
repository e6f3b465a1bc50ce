package com.drarenor.app.cloud.resources.service.utils;

import lombok.Data;

/**
 * The caller's profile (user and tenant) as a typed object, see {@link DWProfileUtils}.
 */
@Data
public class DWProfileDTO {
    private Long userSid;
    private String userId;
    private String userName;
    private Long tenantSid;
    private String tenantId;
    private String tenantName;
}
