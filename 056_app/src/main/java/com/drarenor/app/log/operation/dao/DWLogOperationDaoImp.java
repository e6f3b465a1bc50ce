/*
 * Implements the dao interface by passing batches to the asynchronous writer. The one-argument
 * write builds a context on the calling thread from the current request and the service context,
 * then calls the two-argument write. The two-argument write hands the batch and context to the
 * writer and logs any exception instead of throwing it.
 */
package com.drarenor.app.log.operation.dao;

import com.drarenor.app.log.operation.concurrent.DWLogOperationWriter;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.utils.IpUtils;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 操作记录日志Dao实现，交由 Writer 落表
 *
 */
public class DWLogOperationDaoImp implements ILogOperationDao {

    private final Log log = LogFactory.getLog(getClass());

    private DWLogOperationWriter dwLogOperationWriter;

    public DWLogOperationDaoImp(DWLogOperationWriter dwLogOperationWriter) {
        this.dwLogOperationWriter = dwLogOperationWriter;
    }

    public void setDwLogOperationWriter(DWLogOperationWriter dwLogOperationWriter) {
        this.dwLogOperationWriter = dwLogOperationWriter;
    }

    /**
     * 落表记录
     *
     * @param dwLogOperationCollection 操作记录集合
     */
    @Override
    public void writeLogOperation(DWLogOperationCollection dwLogOperationCollection) {
        Objects.requireNonNull(dwLogOperationCollection, String.format("DWLogOperationDaoImp: %s is null", "dwLogOperationCollection"));
        // Built here on the request thread because RequestContextHolder keeps request attributes
        // per thread. This call is outside any try, so its exceptions reach the caller.
        DWLogOperationContext logOperationContext = getLogOperationContext();
        writeLogOperation(dwLogOperationCollection, logOperationContext);
    }

    /**
     * 落表记录
     *
     * @param dwLogOperationCollection 操作记录集合
     * @param logOperationContext      操作上下文
     */
    @Override
    public void writeLogOperation(DWLogOperationCollection dwLogOperationCollection, DWLogOperationContext logOperationContext) {
        // Only a null batch reaches the caller as an exception. Anything thrown by the writer,
        // including a NullPointerException from an unset writer, is logged with its message.
        Objects.requireNonNull(dwLogOperationCollection, String.format("DWLogOperationDaoImp: %s is null", "dwLogOperationCollection"));
        try {
            this.dwLogOperationWriter.doWrite(dwLogOperationCollection, logOperationContext);
        } catch (Exception e) {
            log.info(String.format("DWLogOperationDaoImp: exception message:%s", e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 获取上下文
     *
     * @return 操作上下文
     */
    private DWLogOperationContext getLogOperationContext() {
        DWLogOperationContext logOperationContext = new DWLogOperationContext();
        // Outside a web request this stores null.
        logOperationContext.setRequestAttributes(RequestContextHolder.getRequestAttributes());
        logOperationContext.setClientIp(IpUtils.getRequestIpAddr());
        // 增加请求记录
        DWServiceContext serviceContext = DWServiceContext.getContext();
        // The trace id copied here is what the worker later puts into the log4j thread context on
        // the pool thread.
        logOperationContext.setTraceId(serviceContext.getTraceId());
        logOperationContext.setServiceUrl(serviceContext.getRequestURI());
        logOperationContext.setModuleName(serviceContext.getModuleName());
        logOperationContext.setOperateLog(serviceContext.getOperateLog());

        ///serviceContext.info -- profile
        Map<String, Object> profile = serviceContext.getProfile();
        // Stored as-is and later installed into the service context of the pool thread by the
        // worker.
        logOperationContext.setServiceProfile(profile);
        // The user name is set only when a profile exists and has the key. A non-String value
        // throws ClassCastException, which propagates out of the one-argument write.
        if (profile != null && profile.containsKey("userName")) {
            String userName = (String) profile.get("userName");
            logOperationContext.setCreateUserName(userName);
        }
        return logOperationContext;
    }
}
