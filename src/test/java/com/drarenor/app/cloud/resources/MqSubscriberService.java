/*
 * Prints each event it is handed on one line, and throws on the first failOnce message so that the
 * message is delivered again.
 */
package com.drarenor.app.cloud.resources;

import java.util.Map;

public class MqSubscriberService implements IMqSubscriberService {
    /**
     * Static and never reset, so only one failOnce message per process ever throws.
     */
    static boolean failedOnce;

    public Object post(Map<String, String> headers, Map<String, Object> messageBody) {
        if (messageBody.containsKey("failOnce") && !failedOnce) {
            failedOnce = true;
            throw new IllegalStateException("first delivery fails");
        }
        System.out.println("subscriber got " + headers.get("event") + " " + headers.get("uuid") + " " + messageBody);
        return null;
    }
}
