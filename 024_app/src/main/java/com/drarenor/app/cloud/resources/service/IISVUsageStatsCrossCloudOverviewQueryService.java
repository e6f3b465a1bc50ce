package com.drarenor.app.cloud.resources.service;

import com.drarenor.app.service.DWService;

/**
 * Cross-cloud twin of the ISV usage stats service; only its type is referred to (a lazy field
 * that no method calls), so it has no methods.
 */
public interface IISVUsageStatsCrossCloudOverviewQueryService extends DWService {
}
