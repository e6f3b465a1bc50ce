/*
 * Adds register and re-register sends with a body; re-register takes both the old and the new
 * receiver id.
 */
package com.drarenor.app.queue;

public interface DWQueueTenantProducer extends DWQueueProducer {
    public String onRegister(String receiverId, String command, String body) throws Exception;
    public String onReRegister(String oldReceiverId, String newReceiverId, String command, String body) throws Exception;
}
