/*
 * Runs two instances of the program: A inside this JVM, started last in start(), and B as a child
 * JVM that runs this class's main with its own properties file, database and class folder. Both
 * use the local MariaDB, message broker and Redis, together with IAM, EAI cross and MongoDB
 * servers started first. B's console goes to out.log, which the tests read to learn when B has
 * subscribed and what its subscriber printed. A seeded Mongo task owned by an instance that no
 * longer reports shows whether B replays it after starting.
 */
package com.drarenor.app.cloud.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.mq.DWMq;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.EaiCrossStandIn;
import standin.IamStandIn;
import standin.MongoStandIn;

/**
 * The start step of the web program (StatisticsCenterEntryPoint.main): once it has started, its runners
 * are called again with "run". Program A runs here (extension layer "runa"): its scheduler starts then,
 * and it sends DWMq events. Program B runs in a process of its own (layer "runb", written below with its
 * port, database dap_runb and the group of IMqSubscriberService): its DWMq subscribes to A's event,
 * and it replays the waiting fasync task of an instance that stopped reporting (MongoDB stand-in, Redis).
 */
class StatisticsCenterRunStepTest {

    static IamStandIn iam;
    static EaiCrossStandIn cross;
    static MongoServer mongo;
    static MongoDatabase eai;
    static Process programB;
    static Path folderB;

    /** Program B: started by the program's own main, then its subscriber takes A's orderCreated. */
    public static void main(String[] args) throws Exception {
        // Runs in B's JVM: the bind subscribes group MqSubscriber, which B's dap.info names, to
        // orderCreated of runStepA, and "subscribed" is printed only after that, for the tests to
        // wait on.
        StatisticsCenterEntryPoint.main(args);
        ((DWMq) SpringContextUtils.getBean("dw-mq")).bind("runStepA", "orderCreated", "MqSubscriber", "IMqSubscriberService", "post");
        System.out.println("subscribed");
    }

    @BeforeAll
    static void start() throws Exception {
        iam = new IamStandIn(0);
        iam.addToken("northwind-token", "admin", "99990000");
        cross = new EaiCrossStandIn(0);
        mongo = MongoStandIn.start(0);
        // A plain driver client on the Mongo server's port; it seeds the documents that B's replay
        // must find and later checks that they are gone.
        eai = new MongoClient("127.0.0.1", mongo.getLocalAddress().getPort()).getDatabase("eai");
        // a fasync task still waiting on an instance of B that stopped reporting ten minutes ago
        eai.getCollection("dw_service_instance_state").insertOne(new Document("appId", "runStepB").append("instanceName", "stopped-node")
                .append("groupName", "a").append("checkTime", new Date(System.currentTimeMillis() - 600000)));
        // The task's digi-service names runStepB, which is B's appId, and its digi-reqid
        // stale-task is what the third test looks for in the callbacks.
        eai.getCollection("dw_async_task").insertOne(new Document("taskId", "stale-task").append("instanceName", "stopped-node")
                .append("taskStatus", "waiting").append("taskContext", Map.of("requestBody", "{\"std_data\":{\"parameter\":{}}}",
                        "requestHeader", Map.of("digi-service", "{\"prod\":\"runStepB\",\"name\":\"falcon.test.async.001\"}",
                                "token", "northwind-token", "digi-reqid", "stale-task"))));
        // A gets the schedule tables and B does not, since only A's scheduler is tested.
        CloudResourcesTestSupport.createDatabase("dap_runa", "sql/dw_rdbms.sql", "sql/dw_schedule.sql", "sql/dw_schedule_quartz.sql",
                "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql");
        CloudResourcesTestSupport.createDatabase("dap_runb", "sql/dw_rdbms.sql", "sql/crusc_indicator.sql", "sql/crusc_data_sync_configuration.sql");

        folderB = Files.createTempDirectory("runb");
        int portB;
        // Binding port 0 picks a free port; the socket is closed so that B can take the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            portB = socket.getLocalPort();
        }
        // B's settings: its own port and database, the message queue on the local broker, IAM and
        // EAI on the servers above, fasync tasks in the eai database, compensation calls back to B
        // itself, an instance check frequency of 1000, and Redisson on the local Redis.
        Files.writeString(folderB.resolve("application_runb.properties"), String.join("\n", "serverPort=" + portB, "appId=runStepB",
                "dbUrl=jdbc:mariadb://127.0.0.1:3306/dap_runb", "dwMqEnabled=true", "dwMqHost=127.0.0.1", "dwMqPort=5672",
                "dwMqBasic=Z3Vlc3Q6Z3Vlc3Q=", "iamUrl=" + iam.getUrl(), "eaiUrl=" + cross.getUrl(), "fasyncMongoDatabaseName=eai",
                "spring.data.mongodb.uri=mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort(),
                "dap.eai.fasync-task.compensation.url=http://127.0.0.1:" + portB, "dap.eai.service-instance.check.frequency=1000",
                "enableRedisson=true", "spring.data.redis.host=127.0.0.1", "spring.data.redis.port=6379"));
        Files.createDirectories(folderB.resolve("META-INF"));
        // This group name must equal the one main binds to.
        Files.writeString(folderB.resolve("META-INF/dap.info"), "group.name=MqSubscriber");
        for (Class<?> type : List.of(IMqSubscriberService.class, MqSubscriberService.class)) {
            Path file = folderB.resolve(type.getName().replace('.', '/') + ".class");
            Files.createDirectories(file.getParent());
            try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
                Files.copy(in, file);
            }
        }
        // Launches the same java executable with B's system properties and this class as main,
        // with B's folder first on the class path and stderr merged into out.log.
        programB = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Ddap.enableSimplifiedMode=true",
                "-Ddap.app.extension.layers=runb", "-cp", folderB + System.getProperty("path.separator") + System.getProperty("java.class.path"),
                StatisticsCenterRunStepTest.class.getName()).redirectErrorStream(true).redirectOutput(folderB.resolve("out.log").toFile()).start();

        // A's properties are set only after B has been launched, so they don't reach B; main
        // returns once A is up, leaving A's beans to the tests.
        System.setProperty("dap.enableSimplifiedMode", "true");
        System.setProperty("dap.app.extension.layers", "runa");
        StatisticsCenterEntryPoint.main(new String[0]);
    }

    @AfterAll
    static void stop() throws Exception {
        // waitFor makes sure B has exited before the servers it uses go away.
        programB.destroy();
        programB.waitFor();
        iam.close();
        cross.close();
        mongo.shutdownNow();
    }

    static String outputOfB() {
        try {
            // Empty while B has not yet written the log, so callers simply poll again.
            return Files.readString(folderB.resolve("out.log"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Polls every 300 ms until the supplier answers non-null or the time runs out, and returns the
     * last answer, which is null on timeout; suppliers return true or null to act as conditions.
     */
    static <T> T await(Supplier<T> value, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        T result;
        while ((result = value.get()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
        }
        return result;
    }

    @Test
    void theDeferredSchedulerStartsAfterTheProgramAndRunsASchedule() throws Exception {
        DWScheduleContext scheduleContext = SpringContextUtils.getBean(DWScheduleContext.BEAN_NAME);
        // The scheduler is already running without any call from the test, which shows that the
        // deferred start has run.
        assertTrue(scheduleContext.getScheduler().isStarted());
        // Schedules are added under the profile bound to this thread, here the admin of tenant
        // 99990000.
        DWServiceContext.getContext().setProfile(new HashMap<>(Map.of("tenantSid", 99990000L, "tenantId", "99990000", "userId", "admin")));
        scheduleContext.addSchedule(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(new HashMap<>(Map.of("schedule_id", "run-step",
                "schedule_name", "run step", "schedule_type", "2", "time", "00,09,00", "job_name", "ITestJob", "module_name", "CloudResources",
                "enable_status", "Y", "schedule_param", new HashMap<>()))));
        assertEquals(true, scheduleContext.executeSchedule("run-step", "run-step(0)"));
        // The query polls for up to 30 s until a record with an end_time appears, and that
        // record's status must be completed.
        assertEquals("completed", await(() -> {
            try (Connection c = DriverManager.getConnection(CloudResourcesTestSupport.MARIADB + "dap_runa", "root", "");
                    PreparedStatement query = c.prepareStatement("SELECT execute_status FROM dw_schedule_record WHERE schedule_id = ? AND end_time IS NOT NULL")) {
                query.setString(1, "run-step");
                ResultSet row = query.executeQuery();
                return row.next() ? row.getString(1) : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30));
    }

    @Test
    void anEventReachesTheSubscriberOfAnotherProgramAndAnEventNobodySubscribesToDoesNot() throws Exception {
        DWServiceContext.getContext().setProfile(new HashMap<>(Map.of("tenantId", "99990000", "userId", "admin")));
        // B may need up to 180 s to start; the newline limits the match to a line that begins with
        // subscribed, and the log is the failure message.
        assertNotNull(await(() -> outputOfB().contains("\nsubscribed") ? true : null, 180), outputOfB());
        DWMq mq = SpringContextUtils.getBean("dw-mq");
        // sendMessage returns the uuid that B prints from its uuid header.
        String cancelled = mq.sendMessage("runStepB", "orderCancelled", Map.of("orderId", "43"));
        String created = mq.sendMessage("runStepB", "orderCreated", Map.of("orderId", "42"));
        assertNotNull(await(() -> outputOfB().contains("subscriber got orderCreated " + created + " {orderId=42}") ? true : null, 30), outputOfB());
        // This is checked only after the later orderCreated has arrived; orderCancelled has no
        // subscriber, so its uuid never shows.
        assertFalse(outputOfB().contains(cancelled));
        // the subscriber fails on the first delivery: the message is handed again
        String retried = mq.sendMessage("runStepB", "orderCreated", Map.of("orderId", "44", "failOnce", true));
        assertNotNull(await(() -> outputOfB().contains("subscriber got orderCreated " + retried) ? true : null, 30), outputOfB());
    }

    @Test
    void aWaitingTaskOfAStoppedInstanceIsReplayedAfterTheStart() throws Exception {
        // A callback for stale-task reaching the EAI cross server shows that B replayed the task;
        // B may take up to 180 s to start and run its instance check.
        EaiCrossStandIn.Exchange callback = await(() -> cross.getCallbacks().stream()
                .filter(c -> "stale-task".equals(c.headers().get("digi-reqid"))).findFirst().orElse(null), 180);
        assertNotNull(callback, outputOfB());
        assertTrue(callback.body().contains("postEAIAsyncService001-sql-code"), callback.body());
        // After the replay, both the task and the stopped instance's state are removed.
        assertNotNull(await(() -> eai.getCollection("dw_async_task").countDocuments() == 0
                && eai.getCollection("dw_service_instance_state").countDocuments(new Document("instanceName", "stopped-node")) == 0 ? true : null, 30));
    }
}
