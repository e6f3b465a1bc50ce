/*
 * Wraps one DWStdScheduler so that it starts at most once and can be shut down. startup starts the
 * scheduler, registers a DWQuartzJobListener and then sets a flag so later calls do nothing.
 * shutdown first lets a worker's Redis key lapse and then stops the scheduler.
 */
package com.drarenor.app.schedule.quartz.multi;

import com.drarenor.app.schedule.quartz.BaseQuartz;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;
import com.drarenor.app.schedule.quartz.listener.DWQuartzJobListener;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.util.concurrent.TimeUnit;

import org.quartz.SchedulerException;
import org.quartz.impl.DWStdScheduler;

public class MultiQuartzElement extends BaseQuartz {

    private DWStdScheduler scheduler;

    private boolean start_init = false;

    public MultiQuartzElement(DWStdScheduler scheduler){
        this.scheduler = scheduler;
    }

    public String getSchedulerName() throws SchedulerException {
        // Returns an empty string instead of null when the scheduler has no name.
        return scheduler.getSchedulerName() == null ? "" : scheduler.getSchedulerName();
    }

    /**
     * 获取DWStdScheduler
     *
     * @return
     */
    @Override
    public DWStdScheduler getScheduler() {
        return this.scheduler;
    }

    /**
     * 启动
     *
     * @throws Exception
     */
    @Override
    public void startup() throws Exception {
        // Repeated calls return here, so the job listener is registered only once.
        if(start_init){
            return;
        }
        this.scheduler.start();
        this.scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
        // The flag is set only after start and listener registration both succeed, so a failed
        // startup can be tried again.
        start_init = true;
    }

    /**
     * 关闭服务
     *
     * @throws Exception
     */
    public void shutdown() throws Exception {
        if(scheduler != null){
            if(DistributedScheduleUtils.isWorker()){
                //Worker活跃用key立即过期
                RedisTemplateHolder.redisTemplate.expire(DistributedScheduleUtils.getWorkerId(), 1L, TimeUnit.SECONDS);
            }
            // start_init is not reset here, so a later startup call returns without starting the
            // scheduler again.
            scheduler.shutdown();
        }
    }
}
