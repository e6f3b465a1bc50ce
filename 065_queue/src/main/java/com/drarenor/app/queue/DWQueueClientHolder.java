/*
 * Looks up a list of string-keyed records for a gateway UUID and token.
 */
package com.drarenor.app.queue;

import java.util.List;
import java.util.Map;

public interface DWQueueClientHolder {
    List<Map<String, String>> get(String gwUUID, String gwToken) throws Exception;
}
