/*
 * Subscribes to RabbitMQ topics and, for each delivered message, runs every receiver registered
 * for its routing key, collects their JSON results and replies to the sender. onCreate declares a
 * queue and a topic exchange named from the wildcard topic, binds them with the wildcard as the
 * binding key and starts a manually acknowledged Consumer. The Consumer is stored in
 * consumerHolder under the wildcard so that onDestroy can later cancel it by its tag. Each
 * delivery runs the receivers in parallel and waits for all of them, then publishes a reply to the
 * sender's reply-to queue and only then acknowledges the message.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.DWQueueConsumer;
import com.drarenor.app.queue.DWQueueReceiver;
import com.drarenor.app.queue.DWQueueTopicManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class DWRabbitmqConsumer implements DWQueueConsumer {

	/**
	 * Keys are the wildcard topics given to onCreate, and getWildcardTopics returns the live key
	 * set view, so later onCreate and onDestroy calls show through it; a second onCreate with the
	 * same topic replaces the stored consumer.
	 */
	private Map<String, Consumer> consumerHolder = new HashMap<>();
	
	@Autowired
	private DWQueueTopicManager topicManager;
	
	@Autowired
	private DWRabbitmqChannel rabbitmqChannel;
	
	@Override
	public void onCreate(String wildcardTopic) throws Exception {
		RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(wildcardTopic);
		Channel channel = rabbitmqChannel.getChannel();
		String queueName = topicSupporter.getQueueName();
		String exchangeName = topicSupporter.getExchangeName();
		// The queue is durable, non-exclusive and not auto-deleted, and names come from the main
		// topic, so wildcard topics that share a main topic share one queue and exchange and each
		// adds its own binding.
		channel.queueDeclare(queueName, true, false, false, null);
		channel.exchangeDeclare(exchangeName, "topic", true);
		channel.queueBind(queueName, exchangeName, wildcardTopic);
		Consumer consumer = new Consumer(channel);
		// autoAck is false: a delivery stays unacknowledged until handleDelivery calls basicAck
		// after publishing the reply.
		channel.basicConsume(queueName, false, consumer);
		consumerHolder.put(wildcardTopic, consumer);
	}

	@Override
	public void onDestroy(String wildcardTopic) throws Exception {
		// Precondition: the topic was registered by onCreate, otherwise get returns null and
		// getConsumerTag throws NullPointerException before anything is cancelled.
		Consumer consumer = consumerHolder.get(wildcardTopic);
		String consumerTag = consumer.getConsumerTag();
		Channel channel = consumer.getChannel();
		// Cancelling stops deliveries to this consumer only; the queue, exchange and binding stay
		// declared.
		channel.basicCancel(consumerTag);
		consumerHolder.remove(wildcardTopic);
	}

	@Override
	public Set<String> getWildcardTopics() throws Exception {
		Set<String> wildcardTopics = consumerHolder.keySet();
		return wildcardTopics;
	}

	private class Consumer extends DefaultConsumer {

		public Consumer(Channel channel) {
			super(channel);
		}
		
		@Override
		public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
				throws IOException {
			try {
				String message = new String(body, "UTF-8");
				String topic = envelope.getRoutingKey();
				// Receivers are looked up by the concrete routing key of the message, not by the
				// wildcard the queue was bound with.
				List<DWQueueReceiver> receivers = topicManager.getQueueReceivers(topic);
				
				/*没有绑定可接受当前completeTopic消息的接受端，则消息重回消息队列*/
				if(receivers.size() == 0) {
					// basicRecover asks the broker to redeliver this channel's unacknowledged
					// messages, and the return skips both the reply and the ack.
					super.getChannel().basicRecover();
					return;
				}
				
				// Capacity equals the receiver count, one slot per receiver result, which is what
				// the fullness test below relies on.
				BlockingQueue<JSONObject> response = new ArrayBlockingQueue<>(receivers.size());
				List<Future<Void>> runs = new ArrayList<>();
				for (DWQueueReceiver receiver : receivers) {
					// Each receiver is given this delivery's queue before its task starts, so its
					// result lands in the right collection.
					receiver.setResponse(response);
					// One single-thread executor per receiver makes all receivers run
					// concurrently; shutdown lets the submitted task finish and then releases the
					// thread.
					ExecutorService executor = Executors.newSingleThreadExecutor();
					runs.add(executor.submit(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							receiver.execute(message);
							return null;
						}
					}));
					executor.shutdown();
				}
				
				/*Wait until every receiver has run; one that put no result makes the result false*/
				for (Future<Void> run : runs) {
					try {
						// get blocks until the receiver finishes; an ExecutionException is printed
						// and the loop goes on, so a failed receiver shows up only as a missing
						// entry.
						run.get();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				
				// Example: with 3 receivers and only 2 entries, remainingCapacity is 1 and result
				// starts false; a full queue still turns false if any entry has result false.
				boolean result = response.remainingCapacity() == 0;
				JSONArray detailJa = new JSONArray();
				Iterator<JSONObject> iterator =  response.iterator();
				while(iterator.hasNext()) {
					JSONObject jo = iterator.next();
					detailJa.put(jo);
					// Each entry must carry a boolean "result"; if it is missing, getBoolean
					// throws and the outer catch ends the delivery with no reply and no ack.
					if(jo.getBoolean("result") == false) {
						result = false;
					}
				}
				
				JSONObject replyJo = new JSONObject();
				replyJo.put("topic", topic);
				replyJo.put("result", result);
				replyJo.put("message", message);
				replyJo.put("detail", detailJa);

				// Only the correlation id is copied so the sender's reply consumer can match this
				// reply to its request.
				AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder()
				                                  .correlationId(properties.getCorrelationId())
				                                  .build();				

				// Publishing to the default exchange "" routes by queue name, so the reply goes
				// straight to the reply-to queue named by the sender.
				super.getChannel().basicPublish("", properties.getReplyTo(), replyProps, replyJo.toString().getBytes("UTF-8"));
				// The ack comes last, and multiple=false acknowledges only this delivery; any
				// exception before this point leaves the message unacknowledged.
				super.getChannel().basicAck(envelope.getDeliveryTag(), false);
			
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}

	}

}
