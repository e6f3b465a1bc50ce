/*
 * Sets up Redis pub/sub listening for distributed scheduling. A single listener container sends
 * messages on the onlineWorkers channel through a method adapter to a WorkerOnlineReceiver. The
 * same container sends keyspace events for each known worker key to a WorkerKeyExpirationListener.
 * All three beans depend on the same SubPublishCondition, so the container's injected dependencies
 * are registered exactly when the container is.
 */
package com.drarenor.app.schedule.config;

import com.drarenor.app.schedule.config.condifion.SubPublishCondition;
import com.drarenor.app.schedule.quartz.listener.WorkerKeyExpirationListener;
import com.drarenor.app.schedule.quartz.listener.WorkerOnlineReceiver;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.adapter.MessageListenerAdapter;

@Configuration
public class DWScheduleAutoConfiguration {

    /**
     * 開啟spring-data-redis訂閱推送的監聽組件
     */
    @Bean(name = "dwRedisMessageListenerContainer")
    @Conditional(SubPublishCondition.class)
    RedisMessageListenerContainer container(RedisConnectionFactory redisConnectionFactory,
                                            MessageListenerAdapter listenerAdapter,
                                            WorkerKeyExpirationListener workerKeyExpirationListener) throws Exception {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(redisConnectionFactory);
        container.addMessageListener(listenerAdapter, new PatternTopic("onlineWorkers"));  // 上下線訊息訂閱

        // 訂閱Database 0中各worker key的keyspace通知
        List<String> workIds = DistributedScheduleUtils.getAllWorkerIds();
        // Worker ids are read once, when this bean is built, so only workers known at that point
        // get a subscription to keyspace events on their key in database 0. For example, id w1
        // maps to the channel __keyspace@0__:DWQuartz::worker::w1.
        workIds.forEach(item -> container.addMessageListener(workerKeyExpirationListener,    // Worker失效
                new PatternTopic("__keyspace@0__:DWQuartz::worker::" + item)));

        return container;
    }

    /**
     * 接收訊息類別設定
     */
    @Bean
    @Conditional(SubPublishCondition.class)
    MessageListenerAdapter listenerAdapter() {
        // For each onlineWorkers message, the adapter calls receiveMessage on a receiver created
        // here with new, not on a Spring-managed bean.
        return new MessageListenerAdapter(new WorkerOnlineReceiver(), "receiveMessage");
    }

    /**
     * worker失效監聽器
     */
    @Bean
    @Conditional(SubPublishCondition.class)
    WorkerKeyExpirationListener workerKeyExpirationListener() {
        return new WorkerKeyExpirationListener();
    }
}
