/*
 * Runs on a pool thread and writes one batch of collected operation log records into the database.
 * It takes a cloned context, puts its trace id into the log4j thread context, installs its profile
 * in the service context, and stores the context in a thread-local that the static getter reads.
 * The records are turned into a data set, one newTable call per record using that record's target
 * table name. The data set is then executed through the injected dao with the operation-log option
 * and management fields switched off. setDbDao must be called before run.
 */
package com.drarenor.app.log.operation.concurrent;

import com.drarenor.app.dao.DWDao;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;
import com.drarenor.app.log.operation.vo.DWLogOperationSqlVo;
import com.drarenor.app.log.operation.vo.IDWLogOperationVo;
import com.drarenor.app.service.DWServiceContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.ThreadContext;

/**
 * 操作记录日志落表工作类
 * 实现 Run 方法
 */
public class DWLogOperationWorker implements Runnable {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Read once when the worker is built, so later changes to the log level do not affect an
     * existing worker.
     */
    boolean isDebug = log.isDebugEnabled();

    /**
     * Static and shared by all workers, so it holds the context of whichever worker last ran on
     * the current thread.
     */
    private static ThreadLocal< DWLogOperationContext > _currentContext = new ThreadLocal<>();

    /**
     * 落表dao
     */
    private DWDao dbDao;

    private String traceId;
    private final DWLogOperationContext logOperationContext;

    private final DWLogOperationCollection logOperationVoCollection;

    public DWLogOperationWorker(DWLogOperationCollection logOperationVoCollection, DWLogOperationContext logOperationContext) {
        this.logOperationVoCollection = logOperationVoCollection;
        this.logOperationContext = logOperationContext;
    }

    @Override
    public void run() {

        // Timing starts before any setup, so the logged duration covers context setup as well as
        // the database write.
        StopWatch stopWatch = org.apache.commons.lang3.time.StopWatch.createStarted();
        traceId = logOperationContext.getTraceId();
        ThreadContext.put("traceId", traceId);

        String threadName = Thread.currentThread().getName();
        if (isDebug) {
            log.debug(String.format("[DWLogOperationWorker] thread:%s, starting...(traceId:%s))", threadName, traceId));
        }
        ///set user profile
        DWServiceContext.getContext().setProfile(logOperationContext.getServiceProfile());
        // Set before the write so that code running inside the dao call on this thread can reach
        // the context through getContext.
        _currentContext.set(logOperationContext);
        try {
            /// 不带日志 不带MgmtField
            DWDataSetOperationOption daoOptions = new  DWDataSetOperationOption();
            // Switches the operation-log option off for this write, so persisting these rows does
            // not go through operation logging again.
            daoOptions.set(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED,false);
            daoOptions.setManagementFieldEnabled(false);
            ///落表处理
            DWDataSet dataSet = generateDataSet(logOperationVoCollection);
            // If setDbDao was never called, dbDao is null and the NullPointerException is handled
            // by the catch below like any other failure.
            dbDao.execute(dataSet,daoOptions);
        } catch (Exception e) {
            // Logs the exception's cause, which prints as null when there is none; the full stack
            // trace goes to standard error, and the batch is not retried.
            log.info(String.format("[DWLogOperationWorker] thread:%s, exception:%s (traceId:%s)", threadName, e.getCause(), traceId));
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the elapsed milliseconds are logged at debug
            // level either way.
            stopWatch.stop();
            if(isDebug){
                log.debug(String.format("[DWLogOperationWorker] thread:%s, takes %d (traceId:%s))", threadName, stopWatch.getTime(), traceId));
            }
        }
    }

    /**
     * 生成写入的dataSet
     *
     * @param data data
     * @return dataSet 记录集
     */
    private DWDataSet generateDataSet(Object data) {
        DWDataSet dataSet = new DWDataSet();
        // run always passes a DWLogOperationCollection, so the single-record branch only handles
        // other inputs; any other type returns an empty data set.
        if (data instanceof DWLogOperationCollection) {
            //集合类型
            for (IDWLogOperationVo voRow : ((DWLogOperationCollection) data).getVoList()) {
                process(dataSet, voRow);
            }

        } else {
            //单对象类型
            if (data instanceof IDWLogOperationVo) {
                process(dataSet, (IDWLogOperationVo) data);
            }
        }
        return dataSet;
    }

    /**
     * 将单条操作记录写入 dataSet
     *
     * @param dataSet   dataSet
     * @param opertVo   操作记录
     */
    private void process(DWDataSet dataSet, IDWLogOperationVo opertVo) {
        // An SQL record holds a list of row maps, all added to a single table. A different data
        // shape fails the unchecked cast with ClassCastException, which is caught in run.
        if (opertVo instanceof DWLogOperationSqlVo) {
            //sql语句，多条，只存在一个td
            DWLogOperationSqlVo sqlVo = (DWLogOperationSqlVo) opertVo;
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) sqlVo.getData();
            dataSet.newTable(sqlVo.getTargetTableName()).newRows(dataList);
        } else {
            //一行一样的配置
            dataSet.newTable(opertVo.getTargetTableName()).newRow((Map<String, Object>) opertVo.getData());
        }
    }

    public DWDao getDbDao() {
        return dbDao;
    }

    public void setDbDao(DWDao dbDao) {
        this.dbDao = dbDao;
    }

    /**
     * 获取当前的操作记录
     */
    public static DWLogOperationContext getContext() {
        // Returns null on a thread where no worker has run yet.
        DWLogOperationContext context = _currentContext.get();
        return context;
    }

}
