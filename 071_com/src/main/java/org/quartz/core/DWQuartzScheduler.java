/*
 * Extends the Quartz scheduler in two ways: it adds a batch replace that goes through the custom
 * job store, and it adds a distributed start-up mode. deleteBeforeStoreJobsAndTriggers hands a
 * whole batch to DWJobStore and then raises listener events for it. In distributed mode, start()
 * runs a helper on a daemon thread and blocks on a shared lock until that helper calls notifyAll.
 * A worker's helper sends Redis heartbeats, while a master's helper assigns schedules to workers
 * round-robin. Only after that notification does start() call QuartzScheduler.start.
 */
package org.quartz.core;

import static com.drarenor.app.schedule.util.DWScheduleWording.SCHEDULE_ID;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.entity.UpdateBatchPojo;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;
import com.drarenor.app.schedule.quartz.jdbcjobstore.DWJobStore;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.QueryTimeoutException;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public class DWQuartzScheduler extends QuartzScheduler {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Taken once from the singleton when the object is built; assignSchedule reads hot and normal
     * schedules through it.
     */
    private DWScheduleDBService scheduleDBService = DWScheduleDBService.getInstance();

    public DWQuartzScheduler(QuartzSchedulerResources resources, long idleWaitTime, long dbRetryInterval) throws SchedulerException {
        super(resources, idleWaitTime, dbRetryInterval);
    }


    /**
     * Writes the batch first and then reports it, so listeners only hear about changes that
     * DWJobStore has already applied. The cast to DWJobStore assumes the configured job store is
     * that class.
     */
    public void deleteBeforeStoreJobsAndTriggers(List<UpdateBatchPojo> updateBatchPojos,
                                                 boolean replace) throws SchedulerException {

        validateState();

        // resources is private in QuartzScheduler, read it via reflection
        Field field;
        try {
            field = DWQuartzScheduler.class.getSuperclass().getDeclaredField("resources");
        } catch (NoSuchFieldException | SecurityException e) {
            throw new SchedulerException(e);
        }
        field.setAccessible(true);

        QuartzSchedulerResources resources;
        try {
            resources = (QuartzSchedulerResources) field.get(this);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new SchedulerException(e);
        }

        DWJobStore jobsStore = (DWJobStore)resources.getJobStore();

        jobsStore.deleteBeforeStoreJobsAndTriggers(updateBatchPojos, replace);

        // Wakes the scheduler thread so it rereads the store after the batch change.
        notifySchedulerThread(0L);

        for(UpdateBatchPojo updateBatchPojo:updateBatchPojos){

            Map<JobDetail, Set<? extends Trigger>> triggersAndJobs =  updateBatchPojo.getTriggersAndJobs();

            for(JobDetail job: triggersAndJobs.keySet()){
                JobKey jobKey = job.getKey();
                // For type 1, every trigger now stored for the job is reported as unscheduled. For
                // any other type, every job in the group named by the schedule id is reported as
                // deleted. Both lookups run after the store call, so they see the store as this
                // batch left it.
                int scheduleType = updateBatchPojo.getScheduleType();
                if(1 == scheduleType){
                    List<? extends Trigger>  triggers= resources.getJobStore().getTriggersForJob(jobKey);
                    if(triggers.size() > 0){
                        for(int i=0; i<triggers.size(); i++){
                            notifySchedulerListenersUnscheduled(triggers.get(i).getKey());
                        }
                    }
                }else{
                    String scheduleId = updateBatchPojo.getScheduleId();
                    GroupMatcher<JobKey> matcher = GroupMatcher.jobGroupEquals(scheduleId);

                    if(matcher == null) {
                        matcher = GroupMatcher.groupEquals("DEFAULT");
                    }

                    Set<JobKey> jobKeys = resources.getJobStore().getJobKeys(matcher);
                    if(jobKeys != null && jobKeys.size() > 0){
                        for(JobKey key:jobKeys){
                            notifySchedulerListenersJobDeleted(key);
                        }
                    }
                }

            }


            // Second pass over the same map: each job is reported as added and each of its
            // triggers as scheduled. A null job, or a null trigger set, skips the rest of that
            // entry.
            Iterator<Entry<JobDetail, Set<? extends Trigger>>> itr = triggersAndJobs.entrySet()
                    .iterator();
            while (itr.hasNext()) {
                Entry<JobDetail, Set<? extends Trigger>> e = itr
                        .next();

                JobDetail job = e.getKey();
                if(job == null){
                    continue;
                }
                notifySchedulerListenersJobAdded(job);
                Set<? extends Trigger> triggers = e.getValue();
                if(triggers == null){
                    continue;
                }
                Iterator<? extends Trigger> triggersIte = triggers.iterator();

                while(triggersIte.hasNext()){
                    Trigger trigger = triggersIte.next();
                    // Passes the trigger's next fire time in epoch milliseconds, so a sleeping
                    // scheduler thread can wake sooner if this trigger fires before its current
                    // target.
                    notifySchedulerThread(trigger.getNextFireTime().getTime());
                    notifySchedulerListenersScheduled(trigger);
                }
            }
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public void start() throws SchedulerException {

        // A fresh monitor per call, shared with the helper thread, which releases start() by
        // calling notifyAll on it.
        Object lock = new Object();

        //如果是分佈式worker
        if(DistributedScheduleUtils.isWorker()){
            //調用接口執行worker
            Thread publishOnlineThread = new Thread(publishOnline(lock));
            //设置为守护线程,不影响系统停止
            publishOnlineThread.setDaemon(true);

            try {
                // The helper is started while this thread holds the monitor. Since the helper
                // needs the monitor to call notifyAll, it cannot notify until wait() releases it,
                // so the notification cannot be missed.
                synchronized (lock) {
                    publishOnlineThread.start();
                    // If the first heartbeat hits a Redis error, wait lasts until a reconnect
                    // succeeds; other helper errors call notifyAll so start goes on.
                    // An interrupt leaves the catch block without calling super.start, so the
                    // scheduler stays unstarted.
                    lock.wait();
                    super.start();
                }
            } catch (InterruptedException e) {
            }

        }else if(DistributedScheduleUtils.isMaster()){
            //是分佈式模式啟動master
            Thread assignScheduleThread = new Thread(assignSchedule(lock));
            //设置为守护线程,不影响系统停止

            assignScheduleThread.setDaemon(true);

            try {
                synchronized (lock) {
                    assignScheduleThread.start();
                    // Released by the finally block in assignSchedule, so an error during
                    // assignment still lets the scheduler start.
                    lock.wait();
                    super.start();
                }
            } catch (InterruptedException e) {
            }
        }else{
            //正常模式行為
            super.start();
        }
    }


    /**
     * 周期性發布自己的在綫狀態給master
     */
    private Runnable publishOnline(Object lock){
        Runnable t = new Runnable() {
            public void run() {
                log.info("distributed schedule worker heartbeat start");
                //key的过期时间
                long keyExpireTime = Long.parseLong(DWApplicationConfigUtils.getProperty("distributedScheduleWorkerTimeout", "30"));
                // With the defaults, the key lives 30 seconds and is refreshed every 5, so a
                // worker stays visible through about six missed heartbeats before the key expires.
                long heartbeatInterval = Long.parseLong(DWApplicationConfigUtils.getProperty("distributedScheduleWorkerHeartbeatInterval", "5"));

                long reconnectInterval = Long.parseLong(DWApplicationConfigUtils.getProperty("distributedScheduleWorkerReconnectInterval", "60"));

                String workerId = DistributedScheduleUtils.getWorkerId();

                try {
                    // KEYS[1] is the worker id key, and KEYS[2] is the onlineWorkers channel.
                    // ARGV[1] is the TTL in seconds, ARGV[2] the worker URL and ARGV[3] the worker
                    // id. The script announces the worker id on the channel and stores the URL
                    // under the worker key with that TTL.
                    String luaScriptText = "redis.call('publish', KEYS[2],ARGV[3]); " +
                            "redis.call('setEx', KEYS[1],ARGV[1],ARGV[2]); ";

                    String scriptText = luaScriptText;
                    DefaultRedisScript<String> defaultRedisScript0 = new DefaultRedisScript<>();
                    defaultRedisScript0.setScriptText(scriptText);
                    List<String> keyList0 = Arrays.asList(workerId, "onlineWorkers");
                    //往redis发送首次心跳，发布上线通知给master
                    String workerUrl = "http://" + InetAddress.getLocalHost().getHostAddress() + ":" + DWApplicationConfigUtils.getProperty("serverPort");
                    RedisTemplateHolder.redisTemplate.execute(defaultRedisScript0, keyList0, keyExpireTime, workerUrl, workerId);

                    // Fills the local worker map with every Redis key matching DWQuartz::worker::*
                    // and its current value.
                    RedisTemplateHolder.redisTemplate.keys("DWQuartz::worker::*").forEach(item -> {
                        DistributedScheduleUtils.onlineWorkers.put(item, RedisTemplateHolder.redisTemplate.opsForValue().get(item));
                    });

                    // This wakes start() only after the first heartbeat and the map load succeed.
                    // If that step throws, start() waits for a reconnect or the error handler.
                    synchronized (lock) {
                        lock.notifyAll();
                    }

                    //处理redis重启情况：检查worker的key是否存在,如不存在就发布
                    luaScriptText = "if redis.call('exists', KEYS[1]) == 0 " +
                            "then " +
                            "  redis.call('publish', KEYS[2],ARGV[3]); " +
                            "end; " +
                            "redis.call('setEx', KEYS[1],ARGV[1],ARGV[2]); ";

                    scriptText = luaScriptText;
                    DefaultRedisScript<String> defaultRedisScript = new DefaultRedisScript<>();
                    defaultRedisScript.setScriptText(scriptText);
                    List<String> keyList = Arrays.asList(workerId, "onlineWorkers");
                    //往redis发送心跳，使用lua语言循环发送信号给master
                    while (!Thread.currentThread().isInterrupted()) {
                        RedisTemplateHolder.redisTemplate.execute(defaultRedisScript, keyList, keyExpireTime, workerUrl, workerId);
                        Thread.sleep(heartbeatInterval * 1000l);
                    }
                }catch(RedisConnectionFailureException | QueryTimeoutException | IllegalStateException e){
                    //重连redis
                    try {
                        //清理可用集合
                        DistributedScheduleUtils.onlineWorkers.clear();
                        log.error("distributed schedule worker heartbeat fail, connect timeout", e);
                        //睡眠reconnectInterval秒
                        Thread.sleep(reconnectInterval * 1000l);
                        //调用接口执行worker
                        Thread publishOnlineThread = new Thread(publishOnline(lock));
                        //设置为守护线程,不影响系统停止
                        publishOnlineThread.setDaemon(true);

                        //重新链接redis
                        publishOnlineThread.start();

                    }catch(InterruptedException ex){
                        // An interrupt during the reconnect sleep starts no new thread and sends
                        // no notification.
                        log.error("distributed schedule worker heartbeat reconnect interrupted", ex);
                    }

                }catch (Exception e) {
                    // This also catches InterruptedException from the heartbeat sleep. If start()
                    // has already passed its wait, the notifyAll finds no waiter and has no
                    // effect.
                    log.error("distributed schedule worker stop", e);
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }

            }
        };
        return t;

    }


    /**
     * 检查redis状态调度给worker
     */
    private Runnable assignSchedule(Object lock) {
        // Processes hot schedules first, then normal ones, through one shared rotation. Each
        // assignment pops the head of the workers list and pushes it back on the tail. For
        // example, with workers [A, B] and schedules s1, s2, s3, the result is s1→A, s2→B, s3→A,
        // and the list ends as [B, A].
        Runnable t = new Runnable() {
            public void run() {
                try {
                //調度id作爲key,executor作爲value
                //hot調度的分配
                DWDataRowCollection hotScheduleInfos = scheduleDBService.getHotScheduleInfos();

                hotScheduleInfos.forEach(hotSchedule -> {
                    //輪詢調度給集羣中的worker
                    String executeWorker = RedisTemplateHolder.redisTemplate.opsForList().leftPop("DWQuartz::subscribe::workers").toString();
                    RedisTemplateHolder.redisTemplate.opsForList().rightPush("DWQuartz::subscribe::workers", executeWorker);
                    // The executors hash is keyed by the row's schedule id, so a repeated id is
                    // simply overwritten with the latest worker.
                    RedisTemplateHolder.redisTemplate.opsForHash().put("DWQuartz::config::executors", hotSchedule.get(SCHEDULE_ID), executeWorker);
                });

                //nomal調度的分配
                DWDataRowCollection normalScheduleInfos = scheduleDBService.getNormalScheduleInfos();

                normalScheduleInfos.forEach(normalSchedule -> {
                    //輪詢調度給集羣中的worker
                    String executeWorker = RedisTemplateHolder.redisTemplate.opsForList().leftPop("DWQuartz::subscribe::workers").toString();
                    RedisTemplateHolder.redisTemplate.opsForList().rightPush("DWQuartz::subscribe::workers", executeWorker);
                    RedisTemplateHolder.redisTemplate.opsForHash().put("DWQuartz::config::executors", normalSchedule.get(SCHEDULE_ID), executeWorker);

                });

                } finally {
                // This releases start() once assignment ends, whether every schedule was assigned
                // or an exception stopped it.
                synchronized (lock) {
                    lock.notifyAll();
                }
                }

            }

        };

        return t;
    }

}
