package com.drarenor.app.queue;

/**
 * Fixed queues; toString yields the queue's main topic.
 */
public enum Queue {
    /**
     * The string is the topic; DWRabbitmqClientHolder builds the heartbeat queue name from it, so
     * changing it changes which consumers count as gateways.
     */
    HEARTBEAT("heartbeat");

    private final String value;

    Queue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
