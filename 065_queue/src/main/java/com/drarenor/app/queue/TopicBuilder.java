/*
 * Builds a dot-joined topic from the tenant id, the gateway id and the segments appended in call
 * order. For example, new TopicBuilder("t1","g1").setNext("a").setNext("b").build() gives
 * "t1.g1.a.b", and with no segments the result is "t1.g1".
 */
package com.drarenor.app.queue;

import java.util.ArrayList;
import java.util.List;

public class TopicBuilder {
    private String tenantId;
    private String gatewayId;
    private List<String> namespaces;

    public TopicBuilder(String tenantId, String gatewayId) {
        this.tenantId = tenantId;
        this.gatewayId = gatewayId;
        this.namespaces = new ArrayList<>();
    }

    public TopicBuilder setNext(String next) {
        this.namespaces.add(next);
        return this;
    }

    public String build() {
        String topic = this.tenantId + "." + this.gatewayId;

        if (this.namespaces.size() == 0) return topic;

        topic += ("." + String.join(".", namespaces));

        return topic;
    }
}
