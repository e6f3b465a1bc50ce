/*
 * Keeps a static registry of data source event callbacks, each mapped to an integer order, and
 * hands them back sorted by that order. Callers register events first, then read the sorted list
 * or look up one event's order. The map is static, so every caller in the process shares it.
 */
package com.drarenor.gateway.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWDataSourceEventConfig{

    private static final Log log = LogFactory.getLog(DWDataSourceEventConfig.class);
    private static final String CLASS_TAG = "[DWDataSourceEventConfig] ";

    public static final String PATH_TENANT_DATASOURCE_UPDATE = "/api/app/tenant/datasource/update";
    private static Map<DWDataSourceEvent, Integer> eventMap = new HashMap<DWDataSourceEvent, Integer>();

    public static void register(DWDataSourceEvent event) {
        register(event, Integer.MAX_VALUE);
    }
    public static void register(DWDataSourceEvent event, int order) {
        if(event == null) {
            log.error(CLASS_TAG + "event is null!");
            return;
        }
        // Registering the same event again replaces its earlier order rather than adding a second
        // entry.
        eventMap.put(event, order);
    }

    public static List<DWDataSourceEvent> getEventList() {
        // Sorting by value and collecting into a LinkedHashMap keeps ascending order, so events
        // registered without an order (Integer.MAX_VALUE) come last. Events with equal order come
        // out in HashMap iteration order.
        Map<DWDataSourceEvent, Integer> sortedMap = eventMap.entrySet().stream()
	          .sorted(Map.Entry.comparingByValue())
	          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
	                            (e1, e2) -> e2, LinkedHashMap::new));
        return new ArrayList<>(sortedMap.keySet());
    }

    public static Integer getOrder(DWDataSourceEvent event) {
        // Returns null for an event that was never registered, and for null, because register
        // never stores null.
        return eventMap.get(event);
    }

}
