package com.drarenor.app.cloud.resources;

import java.util.Map;

public class MqSubscriberService implements IMqSubscriberService {
    public Object post(Map<String, String> headers, Map<String, Object> messageBody) {
        System.out.println("subscriber got " + headers.get("event") + " " + headers.get("uuid") + " " + messageBody);
        return null;
    }
}
