/*
 * Runs the SaaS and tenant roles in one Spring context, with TenantContainer holding the demo
 * module's ICalcService. start registers gateway gw1 for INVOKE_TENANT_DAP_SERVICE once. Calls
 * then go through ServiceClientFactory, and the first detail response of each reply is the
 * service's standard JSON output. No receiver is registered for gw2 here, and every check against
 * it expects a timeout or a false result. Other tests register gateways through the admin clients,
 * including against a local IAM server from IamStandIn, query registrations from the SaaS side and
 * broadcast to the tenant's gateways. The random tenant goes into the DWServiceContext profile
 * before each test, and stop deletes the broker objects named from it.
 */
package com.drarenor.app.serviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.container.local.DWLocalHeaderRepository;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.container.local.DWSimpleServiceParser;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.persistconn.DWPersistconnClientBuilder;
import com.drarenor.app.persistconn.SimpleReceiver;
import com.drarenor.app.persistconn.client.Broadcast;
import com.drarenor.app.persistconn.client.DWPersistconnClient;
import com.drarenor.app.persistconn.client.SendConfig;
import com.drarenor.app.queue.Command;
import com.drarenor.app.queue.DWQueueConfiguration;
import com.drarenor.app.queue.DWQueueProducer;
import com.drarenor.app.queue.DWQueueReceiver;
import com.drarenor.app.queue.rabbitmq.DWRabbitmqChannel;
import com.drarenor.app.queue.rabbitmq.RabbitmqTopicSupporter;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.factory.AdminServiceClientFactory;
import com.drarenor.app.serviceclient.factory.ServiceClientFactory;
import com.drarenor.gateway.result.DWDefaultResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.result.DWResultInvokerHandler;
import com.drarenor.iam.IAMHttpRequester;
import com.rabbitmq.client.Channel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import standin.IamStandIn;

/**
 * A service call sent from the SaaS side over the queue (RabbitMQ 127.0.0.1:5672) to a tenant
 * gateway, run there by its container and answered back.
 */
class ServiceClientTenantCallTest {

    public interface ICalcService extends DWService {
        @AllowAnonymous
        int add(int a, int b) throws Exception;

        @AllowAnonymous
        int slow(int a, int b) throws Exception;
    }

    public static class CalcService implements ICalcService {
        public int add(int a, int b) throws Exception {
            // A negative a becomes a business failure, which the last test sees as status 500 with
            // "negative: -1" as errorMessage.
            if (a < 0) {
                throw new DWBusinessException("negative: " + a);
            }
            return a + b;
        }

        public int slow(int a, int b) throws Exception {
            // The 1500 ms sleep outlasts the 300 ms call timeout used in the late-answer check.
            Thread.sleep(1500);
            return a;
        }
    }

    /** The tenant program's container, holding the demo module's service, and its result chain. */
    @Configuration
    static class TenantContainer {
        @Bean("dw-result-handler-list")
        DWResultHandlerList resultHandlerList() {
            DWResultHandlerList handlers = new DWResultHandlerList();
            handlers.setHandlers(Arrays.asList(new DWResultInvokerHandler(), new DWDefaultResultHandler()));
            return handlers;
        }

        @Bean("DWContainerContext")
        DWContainerContext containerContext() {
            DWLocalHeaderRepository headers = new DWLocalHeaderRepository();
            DWLocalServiceRepository services = new DWLocalServiceRepository();
            // The interface and then the implementation are parsed under module "demo", which is
            // the module name call passes together with service "ICalcService".
            DWSimpleServiceParser parser = new DWSimpleServiceParser(headers, services);
            parser.parseInterface("demo", Arrays.asList(ICalcService.class));
            parser.parseImplementation("demo", Collections.singletonList(new DWServiceInfo("demo", ICalcService.class, CalcService.class)));
            return new DWContainerContext(headers, services);
        }
    }

    /**
     * Static, so all tests in the class share one tenant and the gw1 registration made once in
     * start.
     */
    private static final String tenant = "t" + UUID.randomUUID().toString().replace("-", "");
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("Saas", "Tenant");
        context.register(DWSpringContextUtilsAutoConfiguration.class, DWQueueConfiguration.class, TenantContainer.class);
        context.refresh();
        // The profile is set before the admin client registers gw1, so the registration falls
        // under this tenant, as the reply topic checked in the first test shows.
        Map<String, Object> profile = new HashMap<>();
        profile.put("tenantId", tenant);
        DWServiceContext.getContext().setProfile(profile);
        new AdminServiceClientFactory().tenantAdminServiceClient().build()
                .registerTopic("gw1", Command.INVOKE_TENANT_DAP_SERVICE, new SimpleReceiver());
    }

    @AfterAll
    static void stop() throws Exception {
        Channel channel = context.getBean(DWRabbitmqChannel.class).getChannel();
        channel.queueDelete(new RabbitmqTopicSupporter(tenant + ".gw1").getQueueName());
        channel.exchangeDelete(new RabbitmqTopicSupporter(tenant + ".gw1").getExchangeName());
        channel.exchangeDelete(new RabbitmqTopicSupporter(tenant + ".gw2").getExchangeName());
        channel.close();
        context.close();
    }

    @BeforeEach
    void tenantProfile() {
        // Every test starts with a profile holding only this tenantId.
        Map<String, Object> profile = new HashMap<>();
        profile.put("tenantId", tenant);
        DWServiceContext.getContext().setProfile(profile);
    }

    private static JSONObject call(String gateway, String method, int a, int timeoutMillis) throws Exception {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("a", a);
        parameters.put("b", 3);
        // b is always 3, so add with a = 2 answers 5. The timeout is given in milliseconds.
        return new JSONObject(new ServiceClientFactory().build().invokeTenantDapService(gateway, "demoAp", "demo",
                "ICalcService", method, parameters, timeoutMillis, TimeUnit.MILLISECONDS));
    }

    /** The tenant service's answer in the standard output form. */
    private static JSONObject answer(JSONObject reply) {
        // Only the first detail entry is read; its response string is itself JSON carrying status,
        // response or errorMessage.
        return new JSONObject(reply.getJSONArray("detail").getJSONObject(0).getString("response"));
    }

    @Test
    void tenantRunsTheServiceAndItsResultComesBack() throws Exception {
        JSONObject reply = call("gw1", "add", 2, 10000);
        assertEquals(tenant + ".gw1.invokeTenantDapService", reply.getString("topic"));
        assertEquals(200, answer(reply).getInt("status"));
        assertEquals(5, answer(reply).getInt("response"));
    }

    @Test
    void aGatewaySignsInToIamAndRegistersUnderItsUsersTenant() throws Exception {
        // Port 0 lets the IAM server pick a free port, and its URL is handed to the client through
        // the iamUrl property.
        try (IamStandIn iam = new IamStandIn(0)) {
            iam.addUser("gw-admin", "secret", tenant);
            System.setProperty("iamUrl", iam.getUrl());
            TenantAdminServiceClient client = new AdminServiceClientFactory().tenantAdminServiceClient().build();
            JSONObject registered = new JSONObject(client.registerGateway("gw-admin", "secret", "gw3", "demoAp"));
            assertTrue(registered.getBoolean("result"), registered.toString());
            assertEquals(tenant, registered.getString("tenantId"));
            // A wrong password must not register the gateway; the reply's description is compared
            // with a fixed error text.
            assertEquals("帳號/密碼錯誤", new JSONObject(client.registerGateway("gw-admin", "wrong", "gw3", "demoAp")).getString("description"));
        }
    }

    @Test
    void aGatewayWhoseUserIdAndPasswordHoldDotsRegistersUnderItsUsersTenant() throws Exception {
        // the IAM client keeps the address it read first: read this stand-in's, then let the next read afresh
        try (IamStandIn iam = new IamStandIn(0)) {
            iam.addUser("gw.admin@example.com", "se.cret", tenant);
            System.setProperty("iamUrl", iam.getUrl());
            // Clears the cached properties so that the next client reads iamUrl afresh; the
            // finally block clears them again for whatever reads next.
            IAMHttpRequester.setProperties(null);
            JSONObject registered = new JSONObject(new AdminServiceClientFactory().tenantAdminServiceClient().build()
                    .registerGateway("gw.admin@example.com", "se.cret", "gw3", "demoAp"));
            assertTrue(registered.getBoolean("result"), registered.toString());
            assertEquals(tenant, registered.getString("tenantId"));
        } finally {
            IAMHttpRequester.setProperties(null);
        }
    }

    @Test
    void aGatewayReRegisteredWithADottedNameIsFoundUnderItsApName() throws Exception {
        // A random gateway id singles out this test's entry among all gateways queryRegister lists
        // for demoAp.
        String gatewayId = "gw" + UUID.randomUUID().toString().replace("-", "");
        JSONObject registered = new JSONObject(new AdminServiceClientFactory().tenantAdminServiceClient().build()
                .reRegisterGateway(gatewayId, "gw5.erp", "demoAp"));
        assertTrue(registered.getBoolean("result"), registered.toString());
        JSONArray found = new JSONArray();
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the entry shows up; the
        // dotted name must come back unchanged.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(100);
            JSONArray gateways = new JSONArray(new AdminServiceClientFactory().saasAdminServiceClient().build().queryRegister("demoAp"));
            for (int g = 0; g < gateways.length(); g++) {
                if (gatewayId.equals(gateways.getJSONObject(g).getString("gatewayId"))) {
                    found.put(gateways.getJSONObject(g));
                }
            }
        }
        assertEquals(1, found.length());
        assertEquals("gw5.erp", found.getJSONObject(0).getString("gatewayName"));
    }

    @Test
    void aBroadcastWithoutGatewayListReachesTheGatewaysRegisteredUnderTheTenant() throws Exception {
        TenantAdminServiceClient admin = new AdminServiceClientFactory().tenantAdminServiceClient().build();
        String gatewayId = "gw" + UUID.randomUUID().toString().replace("-", "");
        // The gateway is registered under otherAp, and its BROADCAST receiver answers "got "
        // followed by the message.
        assertTrue(new JSONObject(admin.reRegisterGateway(gatewayId, "gw6", "otherAp")).getBoolean("result"));
        admin.registerTopic(gatewayId, Command.BROADCAST, new DWQueueReceiver() {
            @Override
            public void onReceive(String message) {
                onSuccess("got " + message);
            }
        });
        // Waits up to about 10 seconds for the SaaS side to list the new gateway id before
        // broadcasting.
        for (int i = 0; i < 100 && !new AdminServiceClientFactory().saasAdminServiceClient().build().queryRegister("otherAp").contains(gatewayId); i++) {
            Thread.sleep(100);
        }
        JSONArray replies = new JSONArray();
        Channel channel = context.getBean(DWRabbitmqChannel.class).getChannel();
        try {
            // No gateway list is given, so the broadcast goes to the tenant's registered gateways.
            // The queue and exchange are deleted in finally, even if invoke throws.
            replies = new JSONArray(new DWPersistconnClientBuilder().toTenant().broadcast("hello", 2000, TimeUnit.MILLISECONDS)
                    .noCustomCallback().build().invoke());
        } finally {
            channel.queueDelete(new RabbitmqTopicSupporter(tenant + "." + gatewayId).getQueueName());
            channel.exchangeDelete(new RabbitmqTopicSupporter(tenant + "." + gatewayId).getExchangeName());
        }
        String answer = null;
        for (int i = 0; i < replies.length(); i++) {
            String topic = replies.getJSONObject(i).getString("topic");
            // Cutting the last segment from each reply topic, e.g. "tenant.gwX.broadcast" to
            // "tenant.gwX", names the exchange to delete for every gateway the broadcast reached.
            channel.exchangeDelete(new RabbitmqTopicSupporter(topic.substring(0, topic.lastIndexOf('.'))).getExchangeName());
            if (topic.equals(tenant + "." + gatewayId + ".broadcast")) {
                answer = replies.getJSONObject(i).getJSONArray("detail").getJSONObject(0).getString("response");
            }
        }
        channel.close();
        assertEquals("got hello", answer);
    }

    @Test
    void aBroadcastsGeneralCallbacksHearEachGatewaysAnswerOrTimeout() throws Exception {
        String call = new JSONObject().put("apName", "demoAp").put("moduleName", "demo").put("serviceName", "ICalcService")
                .put("methodName", "add").put("parameter", "{\"a\":2,\"b\":3}").toString();
        List<String> topics = Arrays.asList(tenant + ".gw1." + Command.INVOKE_TENANT_DAP_SERVICE, tenant + ".gw2." + Command.INVOKE_TENANT_DAP_SERVICE);
        // The same two topics are sent first with Broadcast and then with SendConfig. gw1 answers
        // and lands in completed, while gw2 has no receiver and lands in timedOut after 1000 ms.
        for (boolean config : new boolean[] {false, true}) {
            List<String> completed = new CopyOnWriteArrayList<>();
            List<String> timedOut = new CopyOnWriteArrayList<>();
            DWQueueProducer.CompleteCallback complete = result -> completed.add(new JSONObject(result).getString("topic"));
            DWQueueProducer.TimeoutCallback timeout = result -> timedOut.add(new JSONObject(result).getString("topic"));
            DWPersistconnClient client = config ? new SendConfig(topics, call, 1000, TimeUnit.MILLISECONDS, complete, timeout, null, null)
                    : new Broadcast(topics, call, 1000, TimeUnit.MILLISECONDS, complete, timeout, null, null);
            client.invoke();
            // Waits up to about 10 seconds for both callbacks before comparing the lists.
            for (int i = 0; i < 100 && completed.size() + timedOut.size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(Collections.singletonList(topics.get(0)), completed);
            assertEquals(Collections.singletonList(topics.get(1)), timedOut);
        }
    }

    @Test
    void failuresAreAnsweredAsStandardErrorsAndLateAnswersTimeOut() throws Exception {
        // A thrown business exception gives status 500 and an unknown method gives 400. A late
        // answer gives result false with an empty detail, and an unregistered gateway also gives
        // result false.
        JSONObject error = answer(call("gw1", "add", -1, 10000));
        assertEquals(500, error.getInt("status"));
        assertEquals("negative: -1", error.getString("errorMessage"));
        assertEquals(400, answer(call("gw1", "subtract", 1, 10000)).getInt("status"));
        JSONObject late = call("gw1", "slow", 1, 300);
        assertFalse(late.getBoolean("result"));
        assertEquals(0, late.getJSONArray("detail").length());
        JSONObject noGateway = call("gw2", "add", 1, 300);
        assertFalse(noGateway.getBoolean("result"));
    }
}
