/*
 * Pull-style source of detail pages: call hasMoreData before each read.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import java.util.List;

public interface UsageDetailsReader<T> {

    boolean hasMoreData();

    List<T> read() throws Exception;

}
