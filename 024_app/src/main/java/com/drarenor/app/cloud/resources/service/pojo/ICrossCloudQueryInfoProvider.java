/*
 * Lets cross-cloud code read or remove a request's target cloud and read its source.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public interface ICrossCloudQueryInfoProvider {
    String getCloud();
    String clearCloud();
    CrossCloudQuerySource getSource();
}
