/*
 * Handles a Spring Data Redis message whose body is "expired" by taking the worker key from the
 * pattern bytes and removing it from DistributedScheduleUtils.onlineWorkers. On a node that is
 * neither the higher master nor the expired worker itself, it then refreshes stopped schedules.
 */
package com.drarenor.app.schedule.quartz.listener;

import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

public class WorkerKeyExpirationListener implements MessageListener {
    Logger log = LoggerFactory.getLogger(WorkerKeyExpirationListener.class);
    @Override
    public void onMessage(Message message, byte[] pattern) {
        try {
            String event = message.toString();
            if (event.equals("expired")) {
                String workerKey = new String(pattern);
                // The key is cut from the last occurrence of DWQuartz::worker:: onward; when that
                // text is absent, substring throws and the error is only printed.
                workerKey = workerKey.substring(workerKey.lastIndexOf("DWQuartz::worker::") );
                log.info(workerKey + "  worker was offline!!");
                DistributedScheduleUtils.onlineWorkers.remove(workerKey);

                if(!DistributedScheduleUtils.isHigherMaster() && !DistributedScheduleUtils.workerProperties.getWorkName().equals(workerKey)){
                    DistributedScheduleUtils.refreshStoppedSchedule();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
