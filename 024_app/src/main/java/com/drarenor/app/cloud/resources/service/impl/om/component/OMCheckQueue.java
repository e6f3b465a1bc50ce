/*
 * Holds pending cost-check tasks in a bounded in-memory queue that the OMCheckConsume thread takes
 * from. On shutdown it writes checkResult 5 to the database rows of any tasks still waiting.
 */
package com.drarenor.app.cloud.resources.service.impl.om.component;

import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jakarta.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OMCheckQueue
 * 诊断任务队列
 */
@Component
public class OMCheckQueue {

    private static Log log = LogFactory.getLog(OMCheckQueue.class);

    /**
     * The queue is static, so all instances share it, and it holds at most 200 tasks.
     */
    private static final LinkedBlockingQueue<OMCostCheckConsumeParams> queue = new LinkedBlockingQueue<>(200);

    @Autowired
    private DWDao dao;

    public boolean add(OMCostCheckConsumeParams params) {
        // offer does not wait: when 200 tasks are already queued it returns false and the task is
        // not added.
        return OMCheckQueue.queue.offer(params);
    }

    public OMCostCheckConsumeParams poll() throws Exception {
        // take blocks until a task arrives and throws InterruptedException if the waiting thread
        // is interrupted.
        return OMCheckQueue.queue.take();
    }

    @PreDestroy
    public void destroy() throws Exception {
        // 将队列中未消费的任务标记为关闭
        log.info("OMCheckQueue start destroy...");
        List<OMCostCheckConsumeParams> list = new ArrayList<>();
        int count = OMCheckQueue.queue.drainTo(list);
        log.info("start to close " + count + " datas");
        if (count > 0) {
            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            // There is one placeholder per drained task, so 3 tasks give "?, ?, ?", bound to their
            // ids in drain order.
            String sql = "update crusc_om_cost_check set checkResult = 5 where id in (" + String.join(", ", Collections.nCopies(count, "?")) + ")";
            // count now holds the row count returned by update, for the final log.
            count = dao.update(option, sql, list.stream().map(OMCostCheckConsumeParams::getId).toArray());
        }
        log.info("closed " + count + " datas, OMCheckQueue end destroy");
    }
}
