/*
 * Hands a distributed-schedule worker configuration to the caller. Among the configured workers it
 * picks the first whose key is not yet in the shared onlineWorkers map, then records it there and
 * in Redis with an expiry, and returns it. The worker list must be supplied through
 * setWorkersProperties first; otherwise an empty worker object is returned. A process-wide
 * instance is looked up lazily from the Spring context or set directly.
 */
package com.drarenor.app.schedule.dbservice;

import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.DWDistributedScheduleProperties;
import com.drarenor.app.schedule.DWDistributedScheduleWorkersProperties;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DWScheduleDistributeWorkerConfigService {
    private static DWScheduleDistributeWorkerConfigService instance = null;

    @Autowired
    @Qualifier("dw-distributed-schedule-properties")
    DWDistributedScheduleProperties distributedScheduleProperties;
    private DWDistributedScheduleWorkersProperties workersProperties;

    public static DWScheduleDistributeWorkerConfigService getInstance() {
        // Cached after the first successful lookup; while the bean is absent, the field stays null
        // and the lookup repeats on every call.
        if (DWScheduleDistributeWorkerConfigService.instance == null
                && SpringContextUtils.containsBean("DWScheduleDistributeWorkerConfigService")) {
            DWScheduleDistributeWorkerConfigService.instance =
                    (DWScheduleDistributeWorkerConfigService) SpringContextUtils.getBean("DWScheduleDistributeWorkerConfigService");
        }
        return DWScheduleDistributeWorkerConfigService.instance;
    }

    public static void setInstance(DWScheduleDistributeWorkerConfigService instance) {
        DWScheduleDistributeWorkerConfigService.instance = instance;
    }

    /**
     * Synchronized so that two calls on this instance cannot both see the same worker as free
     * between the check and the put; it does not cover other instances or processes.
     */
    public synchronized Object getWorkerConfig() {
        // Returned as is, with no worker name, when no workers are configured or every one is
        // already online.
        DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties workersProperties = new DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties();
        if (this.workersProperties != null && !CollectionUtils.isEmpty(this.workersProperties.getWorker())) {
            // Needs a servlet request bound to the current thread; outside one,
            // getRequestAttributes returns null and the next line throws NullPointerException.
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = attributes.getRequest();
            String ip = request.getLocalAddr();
            //获取在线的worker列表
            Map onlineWorkers = DistributedScheduleUtils.onlineWorkers;
            //找到首个没有在线的worker
            Optional<DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties> workersPropertiesOptional = this.workersProperties.getWorker().
                    stream().filter((item) -> {
                                // Keys are the 'DWQuartz::worker::' prefix plus the worker name,
                                // the same form written below.
                                return onlineWorkers.keySet().contains("DWQuartz::worker::" + item.getWorkName()) == false;
                            }
                    ).findFirst();
            if (workersPropertiesOptional.isPresent()) {
                //如果存在代表有可用worker
                workersProperties = workersPropertiesOptional.get();
                //构建在线worker键
                String workerId = "DWQuartz::worker::" + workersProperties.getWorkName();
                //配置worker的key过期时间
                ScheduleConfigProvider configProvider =
                        (ScheduleConfigProvider) SpringContextUtils.getBean("scheduleConfigProvider");
                // Read from the config provider with "30" as its argument, and used as seconds for
                // the Redis key's expiry.
                long keyExpireTime = configProvider.getDistributedScheduleWorkerTimeout("30");
                //构建worker的在线地址
                String workerUrl = workersProperties.getWorkName() + "::" + ip + ":" + this.distributedScheduleProperties.getDistributedScheduleWorkerServerPort();
                //保存在线worker到本地
                onlineWorkers.put(workerId, workerUrl);
                //保存在线worker到redis
                RedisTemplateHolder.redisTemplate.opsForValue().set(workerId, workerUrl, keyExpireTime, TimeUnit.SECONDS);
            }
        }

        return workersProperties;
    }

    public DWDistributedScheduleWorkersProperties getWorkersProperties() {
        return workersProperties;
    }

    public void setWorkersProperties(DWDistributedScheduleWorkersProperties workersProperties) {
        this.workersProperties = workersProperties;
    }
}
