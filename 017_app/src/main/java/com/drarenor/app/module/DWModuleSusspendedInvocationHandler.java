/*
 * Invocation handler that runs no service code: every call throws a DWServiceSusspendedException.
 * It records the module name, interface name and original failure when built. Each call tells a
 * module-level suspension apart from a failure to create the service itself. From that it builds a
 * two-line message naming the service, the reason and the root cause's message, and attaches a
 * solution hint.
 */
package com.drarenor.app.module;

import com.drarenor.app.container.exceptions.DWModuleSusspendedException;
import com.drarenor.app.container.exceptions.DWServiceSusspendedException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 模块停用事件处理器
 */
public class DWModuleSusspendedInvocationHandler implements InvocationHandler {

    /**
     * 模块名称
     */
    private String moduleName;

    /**
     * 服务名称
     */
    private String serviceName;

    /**
     * 错误引发原因
     */
    private Throwable cause;

    /**
     * 创建此类.
     * @param serviceInfo 服务信息
     * @param cause 停用原因
     */
    protected DWModuleSusspendedInvocationHandler(DWServiceInfo serviceInfo, Throwable cause) {
        // serviceInfo must be non-null and carry an interface type.
        this.moduleName = serviceInfo.getModuleName();
        this.serviceName = serviceInfo.getInterfaceType().getName();
        this.cause = cause;
    }

    /**
     * 执行事件
     * @param proxy 代理类
     * @param method 方法
     * @param args 参数
     * @return 执行结果
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        boolean modulseSusspended = false;
        Throwable rootCause = null;

        // For a module suspension, the reported cause is the primary cause chosen by
        // DWModuleSusspendedException.
        if (this.cause instanceof DWModuleSusspendedException) {
            rootCause = ((DWModuleSusspendedException)this.cause).getSusspendCause();
            // 异常链过短时没有主要原因,改用直接原因
            if (rootCause == null) {
                rootCause = this.cause.getCause();
            }
            modulseSusspended = true;
        } else {
            // Any other failure is reported as the root cause unchanged.
            rootCause = this.cause;
        }

        StringBuilder message = new StringBuilder();

        message.append("Service [").append(this.serviceName).append("]")
                .append(" has been suspended ");

        if (modulseSusspended) {
            message.append("due to Module [").append(moduleName).append("] loading failed!");
        } else {
            message.append("due to creating failed!");
        }
        // rootCause.getMessage() is read without a null check, so the stored cause must not be
        // null.
        message.append(System.lineSeparator())
                .append("!possible reason> ").append(rootCause.getMessage());

        DWServiceSusspendedException exception = new DWServiceSusspendedException(message.toString(), rootCause);
        // Adds a "solution" entry to the exception's instructor map before throwing.
        exception.getInstructors().put("solution", "Find the error setting file, then fix it!");
        throw exception;
    }
}
