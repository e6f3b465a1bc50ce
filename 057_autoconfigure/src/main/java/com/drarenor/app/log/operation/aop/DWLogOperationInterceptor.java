/*
 * AOP around-advice that records one operation log per outermost annotated call. It fills the
 * thread's operation-log context with the annotation fields, merged switches, client IP, URL,
 * input and a new main log id, then times the method with a StopWatch. On success it writes a
 * basic record, plus an SQL record when SQL was gathered and SQL logging is on; on failure it
 * writes an error record only if error logging is on, then rethrows. The thread's context is
 * removed whichever way the call ends.
 */
package com.drarenor.app.log.operation.aop;

import com.drarenor.app.log.operation.DWOperateLogConstants;
import com.drarenor.app.log.operation.annotation.DWLogOperation;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.context.DWLogOperationContext;
import com.drarenor.app.log.operation.dao.ILogOperationDao;
import com.drarenor.app.log.operation.model.DWLogOperationAnnotationField;
import com.drarenor.app.log.operation.model.DWLogOperationServiceInfoData;
import com.drarenor.app.log.operation.utils.DWLogOperationDataHelper;
import com.drarenor.app.log.operation.utils.IpUtils;
import com.drarenor.app.log.operation.vo.DWLogOperationBasicVo;
import com.drarenor.app.log.operation.vo.DWLogOperationCollection;
import com.drarenor.app.log.operation.vo.DWLogOperationErrorVo;
import com.drarenor.app.log.operation.vo.DWLogOperationSqlVo;
import com.drarenor.app.log.operation.vo.IDWLogOperationVo;
import com.drarenor.app.service.DWServiceContext;

import java.math.BigInteger;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 操作日誌切面: 標註 DWLogOperation 的方法執行完後, 把服務紀錄(以及 SQL 紀錄或錯誤紀錄)交給 ILogOperationDao 非同步寫入.
 * <p>
 * 它包在服務日誌切面 ServicePublicMethodLogInterceptor 外層: 先把註解與設定合併後的開關、client IP、URL 與輸入值放進
 * 操作日誌上下文, 服務日誌切面再據此補上租戶、使用者、traceId, 並在成功後帶回服務中收集的 SQL.
 * 巢狀的標註方法共用最外層的紀錄, 只有最外層寫入, 並在結束時移除本執行緒的上下文.
 */
public class DWLogOperationInterceptor implements MethodInterceptor {

    /**
     * Optional: when no properties bean exists, every call proceeds without logging.
     */
    @Autowired(required = false)
    @Qualifier(DWOperateLogConstants.BEAN_LOG_OPERATION_CONFIGURATION_PROPERTIES)
    private DWLogOperationProperties operateLogProperties;

    /**
     * Optional too; a missing DAO also turns logging off.
     */
    @Autowired(required = false)
    @Qualifier(DWOperateLogConstants.BEAN_LOG_OPERATION_DAO)
    private ILogOperationDao logOperationDao;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // Spring's AnnotationUtils also searches overridden declarations; a method matched by a
        // custom pointcut but not annotated simply proceeds.
        DWLogOperation annotation = AnnotationUtils.findAnnotation(invocation.getMethod(), DWLogOperation.class);
        // Reading the thread's context without creating one: null means no enclosing annotated
        // call on this thread is logging, so this call is the outermost.
        boolean outermost = DWLogOperationContext.getCurrentLogContextOfThread().get() == null;
        if (annotation == null || !outermost || logOperationDao == null
                || operateLogProperties == null || !operateLogProperties.isEnabled()) {
            return invocation.proceed();
        }

        // From here the thread has a context, so nested annotated calls take the early return
        // above until the finally block removes it.
        DWLogOperationContext logOperationContext = DWLogOperationContext.getContext();
        DWLogOperationAnnotationField annoField = logOperationContext.getOperateLog();
        annoField.setOperateDesc(annotation.desc());
        annoField.setOperateType(annotation.type());
        annoField.setOperateMenu(annotation.menu());
        annoField.setOperateStatus(annotation.status());
        // Both the global switch and the annotation's flag must be on; logSqlEnabled=true with
        // logSql=false turns SQL records off.
        annoField.setMergedLogSqlEnabled(operateLogProperties.isLogSqlEnabled() && annotation.logSql());
        annoField.setMergedLogErrorEnabled(operateLogProperties.isLogErrorEnabled() && annotation.logError());

        logOperationContext.setClientIp(IpUtils.getRequestIpAddr());
        // Inside a web request the path comes from the request; without Spring request attributes
        // the URI held by DWServiceContext is used.
        logOperationContext.setServiceUrl(RequestContextHolder.getRequestAttributes() != null
                ? DWLogOperationDataHelper.getRequestPath() : DWServiceContext.getContext().getRequestURI());
        logOperationContext.setInputValue(DWLogOperationDataHelper.getInputValueReadableData(invocation, operateLogProperties));
        DWLogOperationServiceInfoData serviceInfoData = logOperationContext.getServiceInfoData();
        // One fresh main log id links the basic, SQL and error records written below.
        serviceInfoData.setOpMainLogId(DWLogOperationDataHelper.generateLogId());
        String opMainLogId = serviceInfoData.getOpMainLogId();

        StopWatch stopWatch = StopWatch.createStarted();
        try {
            Object result = invocation.proceed();
            stopWatch.stop();
            // The elapsed milliseconds go into the context as well as into each record, since the
            // writer receives both.
            logOperationContext.setTimeConsume(BigInteger.valueOf(stopWatch.getTime()));

            DWLogOperationCollection collection = new DWLogOperationCollection();
            collection.addVo(new DWLogOperationBasicVo(opMainLogId, invocation, stopWatch.getTime(), result));
            // An SQL record is added only when merged SQL logging is on and the service put at
            // least one entry into the SQL map.
            if (annoField.isMergedLogSqlEnabled() && MapUtils.isNotEmpty(serviceInfoData.getSqlMap())) {
                collection.addVo(new DWLogOperationSqlVo(opMainLogId));
            }
            this.write(collection, logOperationContext);
            return result;
        } catch (Throwable e) {
            // The watch may still be running if proceed threw, or already stopped if the failure
            // came after stop, for example while writing the success records; stopping it twice
            // would throw IllegalStateException.
            if (!stopWatch.isStopped()) {
                stopWatch.stop();
            }
            logOperationContext.setTimeConsume(BigInteger.valueOf(stopWatch.getTime()));
            // With error logging off, a failure writes nothing, not even the basic record.
            if (annoField.isMergedLogErrorEnabled()) {
                DWLogOperationCollection collection = new DWLogOperationCollection();
                collection.addVo(new DWLogOperationErrorVo(opMainLogId, invocation, stopWatch.getTime(), e));
                this.write(collection, logOperationContext);
            }
            // The original throwable is rethrown unchanged after logging.
            throw e;
        } finally {
            // The writer keeps this context object; the next call on this thread starts a new one.
            DWLogOperationContext.getCurrentLogContextOfThread().remove();
        }
    }

    private void write(DWLogOperationCollection collection, DWLogOperationContext logOperationContext) {
        for (IDWLogOperationVo vo : collection.getVoList()) {
            // Each record gets the properties before the DAO receives the collection.
            vo.setOperateLogProperties(operateLogProperties);
        }
        logOperationDao.writeLogOperation(collection, logOperationContext);
    }
}
