/*
 * Runs at application startup and, only when the current cloud is Aliyun, starts one background
 * thread. That thread loops without end, taking each queued cost-check task from OMCheckQueue and
 * passing it to the cost check service's consume method. It sets its service context and locale
 * once before looping. The queue's blocking poll keeps it waiting while no task is queued.
 */
package com.drarenor.app.cloud.resources.service.impl.om.component;

import com.drarenor.app.cloud.resources.service.om.IOMCostCheckService;
import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * OMCheckConsume
 * 执行诊断队列的消费
 * 检测当前是否在阿里云环境中
 * 当在阿里云环境时, 开启一线程进行检测, 逐个效费检测队列
 */
@Component
public class OMCheckConsume implements ApplicationRunner {

    private static Log log = LogFactory.getLog(OMCheckConsume.class);

    @Autowired
    private OMCheckQueue queue;

    @Autowired
    private IOMCostCheckService costCheckService;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // equalsIgnoreCase on the literal gives false for a null cloud name instead of throwing,
        // so no thread starts in that case.
        if("Aliyun".equalsIgnoreCase(UsageDataUtils.getCurrentCloud())){
            new Thread( () -> {
                Map<String, Object> profile = new HashMap<>();
                profile.put(DWTenantUtils.getIamTenantIdKey(), "99990000");
                // Profile, group name and locale are set once on this thread before the loop, so
                // every consume call on it runs with them.
                DWServiceContext.getContext().setProfile(profile);
                DWServiceContext.getContext().setGroupName("CloudResources");
                LocaleContextHolder.setLocale(Locale.SIMPLIFIED_CHINESE);

                while (true) {
                    try {
                        OMCostCheckConsumeParams params = this.queue.poll();
                        log.info("start to consume id : " + params.getId());
                        costCheckService.consume(params);
                        log.info("consume finished id : " + params.getId());
                    } catch (Exception e) {
                        log.error("OMCheckConsume execute error!", e);
                    }
                }
            }).start();
        }
    }
}
