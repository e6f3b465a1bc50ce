/*
 * At startup declares the durable, non-exclusive, non-auto-delete queue named from the heartbeat
 * topic, which gateway registrations later consume from.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.Queue;
import com.rabbitmq.client.Channel;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class DWRabbitmqQueueDeclarer {
	
	@Autowired
	private DWRabbitmqChannel rabbitmqChannel;
	
	@PostConstruct
	public void initialized() throws Exception {
		Channel channel = rabbitmqChannel.getChannel();
		RabbitmqTopicSupporter heartbeatTopicsupporter = new RabbitmqTopicSupporter(Queue.HEARTBEAT.toString());
		channel.queueDeclare(heartbeatTopicsupporter.getQueueName(), true, false, false, null);
	}
	
}
