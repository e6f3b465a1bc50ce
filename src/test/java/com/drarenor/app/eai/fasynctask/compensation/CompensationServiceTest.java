package com.drarenor.app.eai.fasynctask.compensation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.eai.fasynctask.FasyncTaskService;
import com.drarenor.app.eai.serviceinstance.ServiceInstanceService;
import com.drarenor.app.eai.util.InstanceUtil;
import com.drarenor.http.client.DWHttpClient;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.mock.env.MockEnvironment;

/**
 * An instance that stopped reporting has its waiting fasync tasks sent again, under the Redisson
 * lock of its app and group, and is then forgotten, unless one of them could not be sent.
 */
class CompensationServiceTest {

    @Test
    void replaysTheWaitingTasksOfAnOfflineInstance() throws Exception {
        // Requests are handled on the server's threads while the test thread reads, hence a
        // thread-safe list.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/", ex -> {
            // Each request is recorded as one string: path, digi-async-supply header, digi-reqid
            // header and body, so one assertEquals checks all four.
            received.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("digi-async-supply") + " "
                    + ex.getRequestHeaders().getFirst("digi-reqid") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        app.start();
        MongoServer mongo = mongo();
        MongoClient client = new MongoClient("127.0.0.1", mongo.bind().getPort());
        RedissonClient redisson = redisson();
        try {
            MockEnvironment environment = environment("compensationTest", "http://127.0.0.1:" + app.getAddress().getPort());
            FasyncTaskService tasks = new FasyncTaskService(client, environment);
            ServiceInstanceService instances = new ServiceInstanceService(environment, client);
            // The stored Content-Length of 9 matches the body {"a":"1"}, nine characters.
            tasks.insertFasyncTask("t1", "tenant", Map.of("digi-reqid", "t1", "Content-Length", "9"), "{\"a\":\"1\"}");
            // 600000 ms places checkTime ten minutes back, so the instance counts as offline; its
            // name is this host's, matching the tasks stored above.
            insertOfflineInstance(client, "compensationTest");

            new CompensationService(environment, instances, tasks, new DWEAIProperties(), new DWHttpClient(), redisson).compensate();

            // The task was replayed to /eai with digi-async-supply true and its original request
            // id and body.
            assertEquals(List.of("/eai true t1 {\"a\":\"1\"}"), received);
            assertTrue(instances.getServiceInstances().isEmpty());
        } finally {
            redisson.shutdown();
            client.close();
            mongo.shutdownNow();
            app.stop(0);
        }
    }

    @Test
    void keepsTheOfflineInstanceWhileItsTaskCannotBeSent() throws Exception {
        int closedPort;
        // The socket is closed when the block ends, so nothing listens on closedPort and sending
        // the task fails.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        MongoServer mongo = mongo();
        MongoClient client = new MongoClient("127.0.0.1", mongo.bind().getPort());
        RedissonClient redisson = redisson();
        try {
            MockEnvironment environment = environment("compensationKeepTest", "http://127.0.0.1:" + closedPort);
            FasyncTaskService tasks = new FasyncTaskService(client, environment);
            ServiceInstanceService instances = new ServiceInstanceService(environment, client);
            tasks.insertFasyncTask("t2", "tenant", Map.of("digi-reqid", "t2"), "{\"a\":\"2\"}");
            insertOfflineInstance(client, "compensationKeepTest");

            new CompensationService(environment, instances, tasks, new DWEAIProperties(), new DWHttpClient(), redisson).compensate();

            // After the failed send, both the instance record and its waiting task remain.
            assertEquals(1, instances.getServiceInstances().size());
            assertEquals(1, tasks.getWaitingFasyncTasks(InstanceUtil.getInstanceName()).size());
        } finally {
            redisson.shutdown();
            client.close();
            mongo.shutdownNow();
        }
    }

    private static RedissonClient redisson() {
        Config redis = new Config();
        redis.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return Redisson.create(redis);
    }

    private static MockEnvironment environment(String appId, String compensationUrl) {
        // fasyncMongoDatabaseName must be "eai", the database insertOfflineInstance writes to, or
        // the services would not see the inserted record.
        return new MockEnvironment().withProperty("appId", appId)
                .withProperty("fasyncMongoDatabaseName", "eai")
                .withProperty("dap.eai.fasync-task.compensation.url", compensationUrl);
    }

    private static void insertOfflineInstance(MongoClient client, String appId) {
        client.getDatabase("eai").getCollection("dw_service_instance_state").insertOne(new Document("appId", appId)
                .append("instanceName", InstanceUtil.getInstanceName()).append("groupName", "a")
                .append("checkTime", new Date(System.currentTimeMillis() - 600000)));
    }

    private static MongoServer mongo() {
        // The backend reports server version 4.2.0 and wire version 8 to connecting clients.
        return new MongoServer(new MemoryBackend().version(new MongoVersion() {
            public List<Integer> getVersionArray() {
                return List.of(4, 2, 0);
            }

            public int getWireVersion() {
                return 8;
            }
        }));
    }
}
