package com.drarenor.app.cloud.resources.component;

import java.util.List;

import lombok.Data;

/**
 * IAM's answer to an ISV query of apps: success (absent when the body is not such an answer) and
 * the ISV of each app found.
 */
@Data
public class ISVQueryResult {
    /**
     * A Boolean, not a boolean, so that an absent success stays null.
     */
    private Boolean success;
    private List<ISVInfo> data;
}
