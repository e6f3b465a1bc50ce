/*
 * Runs a background loop that lists all service instances on each pass and treats an instance as
 * offline when its check time is earlier than now minus the offline timeout. For each offline
 * instance it replays the instance's waiting async tasks as HTTP POSTs to the compensation URL.
 * startUp creates the named thread, and its run method sleeps before calling compensate, so the
 * first pass happens one interval after start. Each offline instance is handled under a Redisson
 * lock keyed by app id and group name. getLock takes that lock and unlock releases it in a finally
 * block, so only one server replays a given group at a time.
 */
package com.drarenor.app.eai.fasynctask.compensation;

import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.eai.fasynctask.FasyncTaskService;
import com.drarenor.app.eai.fasynctask.FasyncTaskVo;
import com.drarenor.app.eai.serviceinstance.ServiceInstanceService;
import com.drarenor.app.eai.serviceinstance.ServiceInstanceVo;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.DWRequestOption;
import com.drarenor.http.client.entity.DWJsonEntity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Background service that finds service instances whose last check time is older than the offline
 * timeout, replays their waiting async tasks to the compensation URL, and then removes the
 * instance record once every task was sent.
 */
public class CompensationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompensationService.class);

    private String appId;
    private Environment environment;
    /**
     * Milliseconds the loop thread sleeps between passes, from
     * dap.eai.service-instance.check.frequency; the default 180000 is three minutes.
     */
    private int serviceInstanceCheckFrequency;
    /**
     * Milliseconds an instance's check time may lag behind now before it counts as offline; the
     * default is 180000.
     */
    private int serviceInstanceOfflineTimeout;
    private String fasyncTaskCompensationUrl;
    /**
     * Milliseconds getLock waits for the distributed lock before the instance is skipped for this
     * pass; the default is 3000.
     */
    private int fasyncTaskCompensationKeyTimeout;
    private ServiceInstanceService dwEaiServiceInstanceService;
    private FasyncTaskService dwEaiFasyncTaskService;
    private DWEAIProperties dwEaiProperties;
    private DWHttpClient httpClient;
    private RedissonClient redisson;
    private RedisTemplate<String, Object> redis;

    public CompensationService(Environment environment,
                               ServiceInstanceService dwEaiServiceInstanceService,
                               FasyncTaskService dwEaiFasyncTaskService,
                               DWEAIProperties dwEaiProperties,
                               DWHttpClient httpClient,
                               RedissonClient redisson
    ) {
        // Each numeric property goes through Integer.parseInt, so a non-numeric value makes
        // construction throw NumberFormatException; the compensation URL property has no default.
        this.serviceInstanceCheckFrequency =
                Integer.parseInt(environment.getProperty("dap.eai.service-instance.check.frequency", "180000"));
        this.serviceInstanceOfflineTimeout = Integer
                .parseInt(environment.getProperty("dap.eai.service-instance.offline.timeout", "180000"));
        this.fasyncTaskCompensationUrl = environment.getProperty("dap.eai.fasync-task.compensation.url");
        this.dwEaiServiceInstanceService = dwEaiServiceInstanceService;
        this.dwEaiFasyncTaskService = dwEaiFasyncTaskService;
        this.dwEaiProperties = dwEaiProperties;
        this.httpClient = httpClient;
        this.fasyncTaskCompensationKeyTimeout = Integer
                .parseInt(environment.getProperty("dap.eai.fasync-task.compensation.key.timeout", "3000"));
        this.redisson = redisson;
    }

    /**
     * Each call starts a separate loop thread with the same name.
     */
    public void startUp() {
        CompensationThread serviceInstanceThread =
                new CompensationThread(this, "dap-eai-fasynctask-compensation");
        serviceInstanceThread.start();
    }

    /**
     * One compensation pass, run by the loop thread. Cutoff example with the default 180000 ms: an
     * instance last checked four minutes ago is before now minus three minutes and is compensated,
     * while one checked two minutes ago is only logged.
     */
    public void compensate() {
        LOGGER.debug("Compensation service compensate...");
        // 取得所有操作主機Service Instance資料
        List<ServiceInstanceVo> serviceInstanceVos = dwEaiServiceInstanceService.getServiceInstances();
        // 取得系統時間
        Calendar nowCalendar = Calendar.getInstance();
        // 系統時間扣掉主機離線檢查的Timeout值
        nowCalendar.add(Calendar.MILLISECOND, -serviceInstanceOfflineTimeout);
        // 離線基準時間
        Date now = nowCalendar.getTime();
        LOGGER.debug("now calendar=" + now);
        // 判斷目前主機是否離線
        for (ServiceInstanceVo serviceInstanceVo : serviceInstanceVos) {
            // service instance check time
            Date serviceInstanceCheckTime = serviceInstanceVo.getCheckTime();
            // 離線
            if (serviceInstanceCheckTime.before(now)) {
                // get distribute lock
                String lockKey = "eai:fasync:compensation:"+ serviceInstanceVo.getAppId() + ":" + serviceInstanceVo.getGroupName();
                // The key covers app id and group name, so app a1 in group g1 gives
                // eai:fasync:compensation:a1:g1 and instances sharing a group are serialized
                // across servers. A null lock means it was held elsewhere or Redis failed, and the
                // instance is looked at again on the next pass.
                RLock distributeLock = getLock(lockKey);
                if (distributeLock == null) {
                    continue;
                }
                // The finally block releases the lock even when fetching tasks or deleting the
                // record throws.
                try {
                    // 主機ID (instance name)
                    String instanceName = serviceInstanceVo.getInstanceName();
                    LOGGER.debug("service instance check time=" + serviceInstanceCheckTime);
                    LOGGER.debug("before now=" + now);
                    // 取出等待補償的非同步工作排程
                    List<FasyncTaskVo> fasyncTaskVos = dwEaiFasyncTaskService.getWaitingFasyncTasks(instanceName);
                    // URI
                    String restfulServicePath = dwEaiProperties.getRestfulServicePath();
                    LOGGER.debug("restful service path=" + restfulServicePath);
                    LOGGER.debug("compensation url=" + this.fasyncTaskCompensationUrl);
                    // Starts true, so an instance with no waiting tasks is deleted at once.
                    boolean allSent = true;
                    // 執行非同步工作排程
                    for (FasyncTaskVo fasyncTaskVo : fasyncTaskVos) {
                        LOGGER.debug("request header=" + fasyncTaskVo.getRequestHeader());
                        LOGGER.debug("request body=" + fasyncTaskVo.getRequestBody());
                        // Each task is sent in its own try block so that one failing task does not
                        // stop the others; a failed task is logged and keeps the instance record, so
                        // the next cycle sends it again.
                        try {
                            // create request
                            URIBuilder uriBuilder = new URIBuilder(
                                    this.fasyncTaskCompensationUrl + "/" + restfulServicePath
                            );
                            // The target is the compensation URL, a slash, then the restful
                            // service path, so base U with path P gives U/P.
                            HttpPost post = new HttpPost(uriBuilder.build());
                            // The stored body string is parsed into a map and re-serialized as a
                            // JSON entity, so the bytes sent can differ in layout from the stored
                            // text.
                            Map<String, Object> requestBodyMap =
                                    DWGsonProvider
                                            .getGson()
                                            .fromJson(fasyncTaskVo.getRequestBody(), Map.class)
                            ;
                            post.setEntity(new DWJsonEntity(requestBodyMap));
                            // add the header
                            fasyncTaskVo.getRequestHeader()
                                    .entrySet()
                                    .forEach(entry -> {
                                        // 標準調用方式不用 content-length
                                        if (!entry.getKey().equalsIgnoreCase("content-length")) {
                                            // Stored headers are copied one by one, but
                                            // content-length is dropped because the rebuilt entity
                                            // carries its own length.
                                            post.addHeader(entry.getKey(), entry.getValue());
                                        }
                                    });
                            // 標準調用方式需帶入 DigiSupply
                            post.addHeader("digi-async-supply", "true");
                            // send request
                            HttpResponse response = this.httpClient.execute(post, new DWRequestOption(true));
                            // response
                            String reponseBody = EntityUtils.toString(response.getEntity());
                            // EntityUtils.toString has already consumed the entity before the next
                            // task is sent; the body is only logged and its status is not
                            // inspected.
                            LOGGER.debug("response body=" + reponseBody);
                        } catch (Exception e) {
                            LOGGER.error("compensate method exception", e);
                            // Covers URI syntax, JSON parsing and I/O failures alike; since status
                            // codes are not checked here, only a thrown exception clears allSent.
                            allSent = false;
                        }
                    }
                    // 非同步工作排程全部執行完成後，移除主機資訊
                    if (allSent) {
                        // The delete runs by app id and instance name while the group lock is
                        // still held, so another server cannot start replaying the same tasks
                        // between the last send and the deletion.
                        dwEaiServiceInstanceService.deleteServiceInstance(serviceInstanceVo.getAppId(), instanceName);
                    }
                } finally {
                    unlock(distributeLock);
                }
            } else {
                LOGGER.debug("service instance check time=" + serviceInstanceCheckTime);
                LOGGER.debug("after now=" + now);
            }
            // print service instance vo
            LOGGER.debug(serviceInstanceVo.getAppId());
            LOGGER.debug(serviceInstanceVo.getInstanceName());
            LOGGER.debug(serviceInstanceVo.getGroupName());
            LOGGER.debug(serviceInstanceVo.getCheckTime().toString());
        }
    }

    /**
     * Loop thread that rereads the outer serviceInstanceCheckFrequency on every iteration and
     * calls compensate on the reference passed in.
     */
    private class CompensationThread extends Thread {

        CompensationService compensationService;

        public CompensationThread(CompensationService compensationService, String threadName) {
            super(threadName);
            this.compensationService = compensationService;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Sleeping first delays the first pass by one interval after startUp.
                    Thread.sleep(serviceInstanceCheckFrequency);
                    compensationService.compensate();
                } catch (InterruptedException e) {
                    LOGGER.error("CompensationService compensate exception", e);
                }
            }
        }

    }

    /**
     * 鎖定執行權限，防止各Server執行同一個排程
     */
    private RLock getLock(String lockId) {
        RLock lock = null;
        try {
            lock = redisson.getLock(lockId);
            // tryLock with only a wait time blocks for up to fasyncTaskCompensationKeyTimeout ms.
            // A false result, a RedisException and an interrupt all return null, and the caller
            // then skips the instance.
            boolean tryLock = lock.tryLock(this.fasyncTaskCompensationKeyTimeout, TimeUnit.MILLISECONDS);
            // 判斷是否鎖成功
            if (!tryLock) {
                lock = null;
            }
            LOGGER.debug("get lock, lock id=" + lockId);
        } catch (RedisException e) {
            LOGGER.error("compensation service lock failure", e);
            lock = null;

        } catch (InterruptedException e) {
            LOGGER.error("compensation service lock failure", e);
            lock = null;
        }
        return lock;
    }

    /**
     * 解開鎖定
     */
    private void unlock(RLock lock) {
        try {
            // The null guard lets callers pass a lock that was never acquired.
            if (lock != null) {
                lock.unlock();
                LOGGER.debug("unlock, lock id=" + lock.getName());
            }
        }
        catch(Exception e) {
            LOGGER.error("compensation service unlock failure：["+lock.getName()+"]", e);
        }
    }
}
