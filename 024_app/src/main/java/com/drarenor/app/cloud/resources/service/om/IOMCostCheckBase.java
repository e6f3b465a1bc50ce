/*
 * Runs a cost check job and records its progress in crusc_om_cost_check. A subclass supplies
 * checkProcess, which returns a result file URL, and must set dao before check is called. check
 * marks the row as started (1), runs checkProcess, then stores 3 with the URL if one came back or
 * 2 if none did. If an exception occurs, it stores 4.
 */
package com.drarenor.app.cloud.resources.service.om;

import com.drarenor.app.cloud.resources.service.pojo.OMCostCheckConsumeParams;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSetOperationOption;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 费用校验抽象类
 */
public abstract class IOMCostCheckBase {

    /**
     * Shared static logger for the base class; log lines name the class IOMCostCheckBase even when
     * a subclass is running.
     */
    private static Log log = LogFactory.getLog(IOMCostCheckBase.class);

    /**
     * 数据操作类
     */
    protected DWDao dao;

    /**
     * 费用检核处理流程，实现类需实现该抽象方法
     *
     * @param params 检核涉及到的参数
     * @return 费用检核结果文件链接
     * @throws Exception
     */
    public abstract String checkProcess(OMCostCheckConsumeParams params) throws Exception;

    /**
     * Entry point: catches every exception from the start update and from checkProcess, but an
     * exception thrown by the status-4 update inside the catch still escapes.
     */
    public void check(OMCostCheckConsumeParams params) {

        // Running the status-1 update inside the try means a failing start update is also recorded
        // as status 4.
        try {
            // 开始检核
            updateStatus(params.getId(), 1, null);
            log.info(String.format("序号:%s 检核任务开始", params.getId()));
            // Runs the subclass check; whatever it throws lands in the catch below.
            String url = this.checkProcess(params);
            // 是否生成费用检核结果文件
            Integer status = StringUtils.isNotEmpty(url) ? 3 : 2;
            // 更新检核结果
            this.updateStatus(params.getId(), status, url);
            // Example: a non-empty url gives status 3 and the URL is stored; a null or empty url
            // gives status 2.
            log.info(String.format("序号:%s 检核任务完成，excel url：%s", params.getId(), url));
        } catch (Exception e) {

            // The exception is logged with the job id before the row is marked as failed.
            log.error(String.format("序号:%s 检核任务异常", params.getId()), e);
            // 更新状态为 异常
            updateStatus(params.getId(), 4, null);
        }
    }

    /**
     * 更新费用检核状态结果
     *
     * @param id
     * @param status
     */
    public void updateStatus(Long id, Integer status, String url) {

        // Tenant filtering is turned off so the update matches by id alone.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // The SQL is built with placeholders and the params list grows in the same order, so
        // values line up with the ? marks.
        StringBuilder sb = new StringBuilder("update crusc_om_cost_check set checkResult = ? ");
        List<Object> params = new ArrayList<>();
        params.add(status);
        // Status is unboxed here, so a null status throws a NullPointerException.
        if (3 == status) {
            // The URL is written only for status 3; for 1, 2 or 4 the existing excelUrl is left
            // untouched.
            sb.append(" , excelUrl = ? ");
            params.add(url);
        }
        // Example: status 3, url u and id 7 give "set checkResult = ? , excelUrl = ? where id = ?"
        // with [3, u, 7]; status 2 gives [2, 7].
        sb.append(" where id = ? ");
        params.add(id);
        // Relies on the protected dao having been set; otherwise this throws a
        // NullPointerException.
        dao.update(option, sb.toString(), params.toArray());
    }

}
