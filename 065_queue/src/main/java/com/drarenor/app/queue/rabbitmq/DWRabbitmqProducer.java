/*
 * Sends messages to RabbitMQ topics as request and reply, with optional completion and timeout
 * callbacks; file sends upload the file first and then send the returned file id as the message.
 * All overloads end in the six-argument onSend, passing null for callbacks or timeout values they
 * do not take. executeSend opens a channel, declares a reply queue and the topic's exchange,
 * subscribes to replies that carry a fresh correlation id, publishes, and hands back the response
 * queue, channel and consumer tag. onSend then waits on a background thread for the reply or a
 * timeout, reports a timeout as a JSON result with result false, cancels the reply consumer and
 * closes the channel.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueProducer;
import com.drarenor.dmc.sdk.entity.FileInfo;
import com.drarenor.dmc.sdk.service.IDocumentStorageService;
import com.drarenor.dmc.sdk.service.impl.DocumentStorageService;
import com.drarenor.dmc.sdk.service.upload.IGeneralDocumentUploader;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public abstract class DWRabbitmqProducer implements DWQueueProducer {

	@Override
	public void onSend(String completeTopic, String message) throws Exception {
		this.onSend(completeTopic, message, null, null, null, null);
	}

	@Override
	public void onSend(String completeTopic, String message, CompleteCallback completeCallback) throws Exception {
		this.onSend(completeTopic, message, completeCallback, null, null, null);
	}

	@Override
	public void onSend(String completeTopic, String message, TimeoutCallback callback, Integer timeout,
			TimeUnit timeoutUnit) throws Exception {
		this.onSend(completeTopic, message, null, callback, timeout, timeoutUnit);
	}

	@Override
	public void onSend(String completeTopic, String message, CompleteCallback completeCallback,
			TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeoutUnit) throws Exception {
		// The publish happens here on the caller's thread, so errors from setting up or sending
		// are thrown to the caller before any waiting starts.
		ExecuteWrapper executeWrapper = this.executeSend(completeTopic, message, completeCallback);
		// A new single-thread executor per send; calling shutdown right after submit lets the one
		// waiting task finish and then frees the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				BlockingQueue<Boolean> response = executeWrapper.getResponse();
				Channel channel = executeWrapper.getChannel();
				String consumerTag = executeWrapper.getConsumerTag();
				
				// With a timeout callback, timeout and timeoutUnit must be non-null because poll
				// unboxes timeout; a null poll result means no reply came in time, and the JSON
				// built then has the same fields as the consumer's reply.
				if(timeoutCallback != null) {
					Boolean result = response.poll(timeout, timeoutUnit);
					// The reply consumer is cancelled whether or not a reply arrived, before the
					// timeout result is reported.
					channel.basicCancel(consumerTag);
					if(result == null) {
						JSONObject jo = new JSONObject();
						jo.put("topic", completeTopic);
						jo.put("result", false);
						jo.put("message", message);
						jo.put("detail", new JSONArray());
						timeoutCallback.onCallback(jo.toString());
					}
				}else {
					/*Max waiting time*/
					if(completeCallback != null) {
						// Without a timeout callback a completion callback waits at most two
						// hours; with neither callback there is no wait and the reply consumer is
						// cancelled right away, so no reply is read.
						Boolean result = response.poll(2, TimeUnit.HOURS);
						if(result == null) {
							JSONObject jo = new JSONObject();
							jo.put("topic", completeTopic);
							jo.put("result", false);
							jo.put("message", message);
							jo.put("detail", new JSONArray());
							completeCallback.onCallback(jo.toString());
						}
					}
					channel.basicCancel(consumerTag);
				}
				channel.close();
				return null;
			}
			
		});
		executor.shutdown();
	}
	
	@Override
	public void onFileSend(String completeTopic, String localPath, String fileName, String extension) throws Exception {
		this.onFileSend(completeTopic, localPath, fileName, extension, null, null, null, null);
	}

	@Override
	public void onFileSend(String completeTopic, String localPath, String fileName, String extension,
			CompleteCallback completeCallback) throws Exception {
		this.onFileSend(completeTopic, localPath, fileName, extension, completeCallback, null, null, null);
	}

	@Override
	public void onFileSend(String completeTopic, String localPath, String fileName, String extension,
			TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeoutUnit) throws Exception {
		this.onFileSend(completeTopic, localPath, fileName, extension, null, timeoutCallback, timeout, timeoutUnit);
	}
	
	@Override
	public void onFileSend(String completeTopic, String localPath, String fileName, String extension,
			CompleteCallback completeCallback, TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeoutUnit)
			throws Exception {
		
		/*設定fileInfo 參數*/
		FileInfo fileInfo = new FileInfo();
		// The file name is stored as given, while description and display name get name plus
		// extension, e.g. "report" and "pdf" give "report.pdf".
		fileInfo.setFileName(fileName);
		fileInfo.setDescription(fileName + "." + extension);
		fileInfo.setDisplayName(fileName + "." + extension);
		fileInfo.setExtension(extension);
		
		/*upload to document storage, then send the file id*/
		IDocumentStorageService documentStorageService = DocumentStorageService.instance();
		IGeneralDocumentUploader generalDocumentUploader = documentStorageService.uploadDocument(localPath, fileInfo);
		// The upload completes asynchronously, so onFileSend returns before the send; only a
		// completion at percentage 1.0 sends the file id, and exceptions from that send are
		// printed rather than thrown to the caller.
		generalDocumentUploader.upload().onCompleted(eventArgs -> {
		    if (eventArgs.getPercentage() == 1.0)
		    {
		    	String fileId = eventArgs.getFileId();
				try {
					this.onSend(completeTopic, fileId, completeCallback, timeoutCallback, timeout, timeoutUnit);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Holds what the waiting task in onSend needs from executeSend: the reply signal queue, the
	 * channel to cancel on and close, and the reply consumer's tag.
	 */
	private class ExecuteWrapper{
		
		private BlockingQueue<Boolean> response;
		
		private Channel channel;
		
		private String consumerTag;
		
		public ExecuteWrapper(BlockingQueue<Boolean> response, Channel channel, String consumerTag) {
			this.response = response;
			this.channel = channel;
			this.consumerTag = consumerTag;
		}

		public BlockingQueue<Boolean> getResponse() {
			return response;
		}
		
		public Channel getChannel() {
			return channel;
		}
		
		public String getConsumerTag() {
			return consumerTag;
		}
		
	}
	
	private ExecuteWrapper executeSend(String completeTopic, String message, CompleteCallback completeCallback) throws Exception {
		ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
		DWRabbitmqChannel rabbitmqChannel = context.getBean(DWRabbitmqChannel.class);
		Channel channel = rabbitmqChannel.getChannel();
		// A random correlation id per send lets the reply consumer ignore replies meant for other
		// requests.
		String correlationId = UUID.randomUUID().toString();
		// queueDeclare with no arguments creates a server-named, exclusive, auto-delete queue,
		// which serves as the reply-to address.
		String replyQueueName = channel.queueDeclare().getQueue();
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
		                                  .correlationId(correlationId)
		                                  .replyTo(replyQueueName)
		                                  .build();
		RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(completeTopic);
		String exchangeName = topicSupporter.getExchangeName();
		// Declared as the consumer declares it: a send to a gateway that never subscribed is then
		// dropped by the broker and times out, instead of closing the channel.
		channel.exchangeDeclare(exchangeName, "topic", true);
		// Capacity 1: the first offer stores true, and later offers return false without blocking.
		BlockingQueue<Boolean> response  = new ArrayBlockingQueue<>(1);
		
		// Replies are auto-acknowledged, and the returned tag is what onSend later cancels.
		String consumerTag = channel.basicConsume(replyQueueName, true, new DefaultConsumer(channel) {
			
			@Override
		    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
				
				// The completion callback runs on the delivery thread before the offer, so the
				// waiting poll returns only after the callback has finished.
				if (properties.getCorrelationId().equals(correlationId)) {
					String message = new String(body, "UTF-8");
					if(completeCallback != null) {
						completeCallback.onCallback(message);
					}
					response.offer(true);
		    	}
			}
		});
		// The complete topic is the routing key, which the consumer side's wildcard binding on the
		// same exchange matches.
		channel.basicPublish(exchangeName, completeTopic, props, message.getBytes("UTF-8"));
		
		ExecuteWrapper executeWrapper = new ExecuteWrapper(response, channel, consumerTag);
		return executeWrapper;
	}

}
