/*
 * Persists one batch of detail rows for the run described by the context.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

import java.util.List;
import java.util.Map;

/**
 * 写入采集到的明细
 *
 */
public interface UsageDetailsWriter {

    boolean write(UsageDetailsCollectContext context, List<Map<String, Object>> detailsData) throws Exception;
}
