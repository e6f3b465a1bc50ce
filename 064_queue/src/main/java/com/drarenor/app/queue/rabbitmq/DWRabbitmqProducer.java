/*
 * Sends a message request-reply style over RabbitMQ and reports the reply or a timeout through
 * callbacks. Every onSend overload ends in the six-argument one, which calls executeSend to
 * publish with a fresh reply queue and a correlation-matched consumer, then submits a task that
 * waits for the reply, cancels the consumer and closes the channel. onSend returns once that task
 * is submitted, so callbacks run on other threads.
 */
package com.drarenor.app.queue.rabbitmq;

import com.drarenor.app.queue.DWQueueApplicationContextProvider;
import com.drarenor.app.queue.DWQueueProducer;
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
    onSend(completeTopic, message, null, null, null, null);
  }

  @Override
  public void onSend(
      String completeTopic, String message, CompleteCallback completeCallback) throws Exception {
    onSend(completeTopic, message, completeCallback, null, null, null);
  }

  @Override
  public void onSend(
      String completeTopic, String message,
      TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeoutUnit) throws Exception {
    onSend(completeTopic, message, null, timeoutCallback, timeout, timeoutUnit);
  }

  @Override
  public void onSend(
      String completeTopic, String message, CompleteCallback completeCallback,
      TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeoutUnit) throws Exception {
    // sending and waiting for reply
    ExecuteWrapper executeWrapper = executeSend(completeTopic, message, completeCallback);

    // A new executor per call keeps the wait off the caller's thread; the shutdown below lets its
    // thread end after this single task.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        BlockingQueue<Boolean> response = executeWrapper.getResponse();
        Channel channel = executeWrapper.getChannel();
        String consumerTag = executeWrapper.getConsumerTag();

        // With a timeoutCallback the wait lasts timeout units; on expiry it receives
        // {"topic":…,"result":false,"message":…,"detail":[]}, while a reply in time still goes to
        // completeCallback from the consumer.
        if (timeoutCallback != null) {
          Boolean result = response.poll(timeout, timeoutUnit);
          channel.basicCancel(consumerTag);
          if (result == null) {
            JSONObject jo = new JSONObject();
            jo.put("topic", completeTopic);
            jo.put("result", false);
            jo.put("message", message);
            jo.put("detail", new JSONArray());
            timeoutCallback.onCallback(jo.toString());
          }

        } else {
          if (completeCallback != null) {
            // Without a timeoutCallback, a completeCallback waits at most two hours and then gets
            // the same failure JSON; with neither callback nothing waits and the consumer is
            // cancelled at once.
            Boolean result = response.poll(2, TimeUnit.HOURS);
            if (result == null) {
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

        // Reached after both branches, so the channel from executeSend is closed whether or not a
        // reply came.
        channel.close();
        return null;
      }
    });
    // let the worker thread end once the submitted task is done
    executor.shutdown();
  }

  @Override
  public void onFileSend(
      String completeTopic, String localPath, String fileName, String extension) throws Exception {
    // Each shorter onFileSend passes nulls to the eight-argument version, so none of them sends
    // anything.
    onFileSend(completeTopic, localPath, fileName, extension, null, null, null, null);
  }

  @Override
  public void onFileSend(
      String completeTopic, String localPath, String fileName, String extension,
      CompleteCallback completeCallback) throws Exception {
    onFileSend(
        completeTopic, localPath, fileName, extension, completeCallback, null, null, null);
  }

  @Override
  public void onFileSend(
      String completeTopic, String localPath, String fileName, String extension,
      TimeoutCallback timeoutCallback, Integer timeout, TimeUnit timeoutUnit) throws Exception {
    onFileSend(
        completeTopic, localPath, fileName, extension, null, timeoutCallback, timeout, timeoutUnit);
  }

  @Override
  public void onFileSend(
      String completeTopic, String localPath, String fileName, String extension,
      CompleteCallback completeCallback, TimeoutCallback timeoutCallback, Integer timeout,
      TimeUnit timeoutUnit) throws Exception {
    // file sending is not supported
  }

  // a wrapper for the execution
  private class ExecuteWrapper {
    /**
     * Carries what the waiting task needs: the one-slot reply signal, the channel to close and the
     * consumer tag to cancel.
     */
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

  // send the message and register a consumer for the reply
  private ExecuteWrapper executeSend(
      String completeTopic, String message,
      CompleteCallback completeCallback) throws Exception {
    // get the channel
    ApplicationContext context = DWQueueApplicationContextProvider.getApplicationContext();
    // The channel comes from the DWRabbitmqChannel bean found through the static application
    // context, which therefore has to be set before any send.
    DWRabbitmqChannel rabbitmqChannel = context.getBean(DWRabbitmqChannel.class);
    Channel channel = rabbitmqChannel.getChannel();

    // set correlation id and default reply queue
    String correlationId = UUID.randomUUID().toString();
    // queueDeclare() without arguments creates a server-named, exclusive, auto-delete queue, used
    // as the private reply address in replyTo.
    String replyQueueName = channel.queueDeclare().getQueue();

    // set properties
    AMQP.BasicProperties props = new AMQP.BasicProperties
        .Builder()
        .correlationId(correlationId)
        .replyTo(replyQueueName)
        .build();

    // set exchange and routingKey
    RabbitmqTopicSupporter topicSupporter = new RabbitmqTopicSupporter(completeTopic);
    // Only the exchange comes from the topic parser; the full completeTopic is the routing key at
    // publish time.
    String exchangeName = topicSupporter.getExchangeName();

    // Capacity one suffices: offer never blocks the consumer thread, and a second matching reply
    // simply is not queued although completeCallback still runs for it.
    final BlockingQueue<Boolean> response = new ArrayBlockingQueue<>(1);

    // autoAck true acknowledges every delivery, including replies with another correlation id,
    // which are ignored.
    String consumerTag =
        channel.basicConsume(replyQueueName, true, new DefaultConsumer(channel) {
          @Override
          public void handleDelivery(
              String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
              byte[] body) throws IOException {
            if (properties.getCorrelationId().equals(correlationId)) {
              String message = new String(body, "UTF-8");

              // callback
              if (completeCallback != null) {
                completeCallback.onCallback(message);
              }

              // This offer is what ends the poll in onSend; only whether a value arrived matters,
              // not the value itself.
              response.offer(true);
            }
          }
        });

    // send the message
    channel.basicPublish(exchangeName, completeTopic, props, message.getBytes("UTF-8"));

    ExecuteWrapper executeWrapper = new ExecuteWrapper(response, channel, consumerTag);
    return executeWrapper;
  }
}
