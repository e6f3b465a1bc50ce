/*
 * Splits a topic into a main topic and that topic's "#" wildcard. A topic that starts with the
 * heartbeat queue name keeps one segment; any other topic keeps two, so "t1.g1.a" gives "t1.g1"
 * and "t1.g1.#". A non-heartbeat topic without a dot throws ArrayIndexOutOfBoundsException.
 */
package com.drarenor.app.queue;

public class TopicSupporter {
	private String completeTopic;
	private String mainTopic;
	private String wildcardTopic;
	
	public TopicSupporter(String completeTopic) {
		String[] topics = completeTopic.split("\\.");
		this.completeTopic = completeTopic;

		if (completeTopic.startsWith(Queue.HEARTBEAT.toString())) {
			this.mainTopic = topics[0];
		} else {
			this.mainTopic = topics[0] + "." + topics[1];
		}

		this.wildcardTopic= this.mainTopic + ".#";
	}
	
	public String getCompleteTopic() {
		return this.completeTopic;
	}
	
	public String getMainTopic() {
		return this.mainTopic;
	}
	
	public String getWildcardTopic() {
		return this.wildcardTopic;
	}
}
