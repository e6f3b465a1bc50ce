/*
 * Exercises topic routing over RabbitMQ in one Spring context with both the Saas and Tenant
 * profiles active, so the SaaS producer and the tenant receivers live in one program. Each test
 * registers receivers on DWQueueTopicManager and publishes through send. It then reads the JSON
 * answer the producer hands to its callbacks, which holds result, topic and a detail array of
 * responses. Every test uses its own random tenant prefix, and stop deletes the queue and exchange
 * for gateways g1 and g2 under that prefix before closing the channel and the context.
 */
package com.drarenor.app.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.queue.rabbitmq.DWRabbitmqChannel;
import com.drarenor.app.queue.rabbitmq.RabbitmqTopicSupporter;
import com.rabbitmq.client.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Topic messaging over RabbitMQ 127.0.0.1:5672 (dw-queue.properties), with the Saas and Tenant
 * roles in one program: the SaaS producer publishes, the receivers registered for the topic answer.
 */
class DWQueueTopicTest {

    /**
     * JUnit creates a new instance for each test by default, so every test publishes under a fresh
     * tenant and cannot hear another test's receivers.
     */
    private final String tenant = "t" + UUID.randomUUID().toString().replace("-", "");
    private AnnotationConfigApplicationContext context;
    /**
     * Both producer callbacks offer into this queue, and offer on a full bounded queue returns
     * false instead of blocking.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

    /** Answers "name:message"; fails when the message is "boom". */
    private DWQueueReceiver receiver(String name) {
        // The exception thrown for "boom" is what failingReceiverAnswersAnError expects to find,
        // by class name and message, in the returned response text.
        return new DWQueueReceiver(name) {
            @Override
            public void onReceive(String message) {
                if ("boom".equals(message)) {
                    throw new IllegalStateException("cannot handle " + message);
                }
                onSuccess(name + ":" + message);
            }
        };
    }

    @BeforeEach
    void start() {
        context = new AnnotationConfigApplicationContext();
        // Profiles are set before register and refresh, because refresh is where profile
        // conditions on beans are evaluated.
        context.getEnvironment().setActiveProfiles("Saas", "Tenant");
        context.register(DWQueueConfiguration.class);
        context.refresh();
    }

    @AfterEach
    void stop() throws Exception {
        Channel channel = context.getBean(DWRabbitmqChannel.class).getChannel();
        for (String gateway : new String[] {"g1", "g2"}) {
            // RabbitmqTopicSupporter derives the queue and exchange names for "tenant.gateway"; g1
            // and g2 are the only gateways the tests publish to.
            RabbitmqTopicSupporter topic = new RabbitmqTopicSupporter(tenant + "." + gateway);
            channel.queueDelete(topic.getQueueName());
            channel.exchangeDelete(topic.getExchangeName());
        }
        channel.close();
        context.close();
    }

    private JSONObject send(String topic, String message, int timeoutMillis) throws Exception {
        // The same answers::offer serves as the complete and the timeout callback, so either
        // outcome lands in the queue. The 10 second poll outlasts the 5000 ms send timeout; an
        // empty poll yields null, and the JSONObject constructor then throws instead of the test
        // hanging.
        context.getBean(DWQueueSaasProducer.class).onSend(topic, message, answers::offer, answers::offer,
                timeoutMillis, TimeUnit.MILLISECONDS);
        return new JSONObject(answers.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Responses are sorted in natural order (sort(null)) because receivers may answer in any
     * order, which lets tests compare against a fixed list.
     */
    private static List<String> responses(JSONObject answer) {
        List<String> responses = new ArrayList<>();
        JSONArray detail = answer.getJSONArray("detail");
        for (int i = 0; i < detail.length(); i++) {
            responses.add(detail.getJSONObject(i).getString("response"));
        }
        responses.sort(null);
        return responses;
    }

    @Test
    void publishedMessageReachesItsSubscriber() throws Exception {
        // The built topic is asserted below to come back unchanged in the answer's topic field.
        String topic = new TopicBuilder(tenant, "g1").setNext(Command.SEND_MESSAGE.toString()).build();
        context.getBean(DWQueueTopicManager.class).register(topic, receiver("r1"));
        JSONObject answer = send(topic, "hello", 5000);
        assertTrue(answer.getBoolean("result"));
        assertEquals(topic, answer.getString("topic"));
        assertEquals(List.of("r1:hello"), responses(answer));
    }

    @Test
    void topicRoutesToExactAndWildcardReceiversOnly() throws Exception {
        DWQueueTopicManager topics = context.getBean(DWQueueTopicManager.class);
        // Four receivers are registered: an exact key, a "#" wildcard under g1.a, a sibling key
        // g1.b, and the same key under gateway g2.
        topics.register(tenant + ".g1.a.x", receiver("exact"));
        topics.register(tenant + ".g1.a.#", receiver("wildcard"));
        topics.register(tenant + ".g1.b", receiver("other"));
        topics.register(tenant + ".g2.a.x", receiver("otherGateway"));
        // g1.a.x matches both exact and wildcard, and sorting puts "exact:m1" first; g1.a.y and
        // the two-segment tail y.z match only the wildcard, since "#" spans several segments. The
        // g2 receiver is never reached from g1 topics.
        assertEquals(List.of("exact:m1", "wildcard:m1"), responses(send(tenant + ".g1.a.x", "m1", 5000)));
        assertEquals(List.of("wildcard:m2"), responses(send(tenant + ".g1.a.y", "m2", 5000)));
        assertEquals(List.of("other:m3"), responses(send(tenant + ".g1.b", "m3", 5000)));
        assertEquals(List.of("wildcard:m4"), responses(send(tenant + ".g1.a.y.z", "m4", 5000)));
    }

    @Test
    void failingReceiverAnswersAnError() throws Exception {
        context.getBean(DWQueueTopicManager.class).register(tenant + ".g1.fail", receiver("r"));
        JSONObject error = send(tenant + ".g1.fail", "boom", 5000);
        assertFalse(error.getBoolean("result"));
        assertTrue(responses(error).get(0).contains("IllegalStateException: cannot handle boom"));
    }

    @Test
    void receiverThatAnswersNothingStillLetsTheMessageBeAnswered() throws Exception {
        DWQueueTopicManager topics = context.getBean(DWQueueTopicManager.class);
        topics.register(tenant + ".g1.quiet", receiver("r1"));
        // The second receiver never calls onSuccess. The assertions show the overall result is
        // then false, while r1's response is still returned in detail.
        topics.register(tenant + ".g1.quiet", new DWQueueReceiver("silent") {
            @Override
            public void onReceive(String message) {
            }
        });
        JSONObject answer = send(tenant + ".g1.quiet", "m", 5000);
        assertFalse(answer.getBoolean("result"));
        assertEquals(List.of("r1:m"), responses(answer));
    }
}
