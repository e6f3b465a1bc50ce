/*
 * Handles a worker-online message by stripping the surrounding quotes to get the worker's Redis
 * key, then updating the shared onlineWorkers map. If this node is not the higher master and the
 * key is its own worker, it reloads the values of every key matching the worker pattern. Otherwise
 * it re-subscribes the keyspace expiration listener for that one key and records the key's current
 * value. The method is synchronized, so one receiver instance handles one message at a time.
 */
package com.drarenor.app.schedule.quartz.listener;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;
import com.drarenor.app.schedule.util.DWScheduleWording;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

public class WorkerOnlineReceiver {
    Logger log = LoggerFactory.getLogger(WorkerOnlineReceiver.class);

    /**
     * The message must begin and end with a double quote; for example "\"DWQuartz::worker::w1\""
     * becomes DWQuartz::worker::w1.
     */
    public synchronized void receiveMessage(String message) throws Exception {
        // 去掉头和尾的引号，获取真正的消息字符串内容
        message = message.substring(1, message.lastIndexOf("\""));
        // 非主调度且上线的是本 worker 时，载入所有线上 worker；否则订阅该 worker 的 keyspace 事件
        if (!DistributedScheduleUtils.isHigherMaster() && ("DWQuartz::worker::" + DistributedScheduleUtils.workerProperties.getWorkName()).equals(message)) {
            log.info(message + " worker is online!!");
            //初始化线上 worker 的当前所有值
            RedisTemplateHolder.redisTemplate.keys("DWQuartz::worker::*").stream().forEach(item -> {
                DistributedScheduleUtils.onlineWorkers.put(item, RedisTemplateHolder.redisTemplate.opsForValue().get(item));
            });
        } else {
            log.info(message + " worker is online!!");
            //获取 keyspace 监听的 Container
            RedisMessageListenerContainer container = (RedisMessageListenerContainer) SpringContextUtils.getBean("dwDistributedScheduleRedisContainer");
            //设置接收者方法 和 消费channel
            WorkerKeyExpirationListener weKeyExpirationListener = (WorkerKeyExpirationListener) SpringContextUtils.getBean("workerKeyExpirationListener");

            // Removing before adding resets this worker's keyspace subscription, so a repeated
            // online message for the same worker registers the listener again rather than adding
            // another one.
            container.removeMessageListener(weKeyExpirationListener, new PatternTopic(DWScheduleWording.REDIS_KEYSPACE + message));
            container.addMessageListener(weKeyExpirationListener, new PatternTopic(DWScheduleWording.REDIS_KEYSPACE + message));

            //记录此线上 worker 的当前值
            DistributedScheduleUtils.onlineWorkers.put(message, RedisTemplateHolder.redisTemplate.opsForValue().get(message));
        }
    }
}
