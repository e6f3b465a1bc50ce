package com.drarenor.app.cloud.resources;

import com.drarenor.app.service.DWService;

import java.util.Map;

/** A DWMq subscriber of StatisticsCenterRunStepTest's program B: prints each event it is handed. */
public interface IMqSubscriberService extends DWService {
    /**
     * Headers carry event and uuid, which the implementation prints.
     */
    Object post(Map<String, String> headers, Map<String, Object> messageBody);
}
