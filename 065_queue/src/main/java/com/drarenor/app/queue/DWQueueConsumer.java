/*
 * The topic manager asks getWildcardTopics for the existing wildcard topics and calls onCreate for
 * any that are missing.
 */
package com.drarenor.app.queue;

import java.util.Set;

public interface DWQueueConsumer {
    public void onCreate(String topic) throws Exception;
    public void onDestroy(String topic) throws Exception;
    public Set<String> getWildcardTopics() throws Exception;
}
