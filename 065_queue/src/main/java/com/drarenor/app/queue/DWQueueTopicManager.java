/*
 * Keeps a tree of receivers registered per topic, plus one consumer-side wildcard subscription per
 * main topic. register creates the subscription for the topic's main wildcard on first use and
 * then adds the receiver to the tree. Registering, unregistering and lookups all lock the root
 * node, so the check-then-create in register cannot interleave with another register.
 */
package com.drarenor.app.queue;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class DWQueueTopicManager {
	@Autowired
    private DWQueueConsumer queueConsumer;
	
	private NamespaceNode registration = new NamespaceNode();
	
	public DWQueueTopicManager() {

	}
	
	public void register(String completeTopic, DWQueueReceiver receiver) throws Exception {
		TopicSupporter topicSupporter = new TopicSupporter(completeTopic);
		// For example, "t1.g1.a.b" yields the wildcard "t1.g1.#".
		String wildcardTopic = topicSupporter.getWildcardTopic();
		synchronized(registration) {
			Set<String> wildcardTopics = queueConsumer.getWildcardTopics();
			if(!wildcardTopics.contains(wildcardTopic)) {
				this.queueConsumer.onCreate(wildcardTopic);
			}
			this.registration.addNamespace(completeTopic, receiver);
		}
	}
	
	public void unregister(String receiverId) throws Exception {
		synchronized(registration) {
			NamespaceParser.updateByReceiverId(registration, receiverId);
		} 
	}
	
	/**
	 * The returned list is freshly built, so callers may change it without touching the tree.
	 */
	public List<DWQueueReceiver> getQueueReceivers(String topic) throws Exception {
		synchronized(registration) {
			List<DWQueueReceiver> matched = NamespaceParser.query(registration, topic);
			return matched;
		} 
	}
}
