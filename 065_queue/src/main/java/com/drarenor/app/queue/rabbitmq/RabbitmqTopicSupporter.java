/*
 * Derives RabbitMQ names from the main topic parsed by TopicSupporter: a main topic "x" gives
 * exchange "x.exchange" and queue "x.queue".
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.TopicSupporter;

public class RabbitmqTopicSupporter extends TopicSupporter {

	private String exchangeName;
	
	private String queueName;
	
	public RabbitmqTopicSupporter(String completeTopic) {
		super(completeTopic);
		this.exchangeName = super.getMainTopic() + ".exchange";
		this.queueName = super.getMainTopic() + ".queue";
	}
	
	public String getExchangeName() {
		return exchangeName;
	}
	
	public String getQueueName() {
		return queueName;
	}	
}
