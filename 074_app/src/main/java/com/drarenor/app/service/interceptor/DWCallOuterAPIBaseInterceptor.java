/*
 * Wraps calls to outbound APIs so session chain info travels with them. invoke finds the first
 * argument of type T and lets the subclass map it to a DWServiceChainInfoStorage. That storage
 * goes to DWServiceChainUtils.beforeInvokeOutterAPI before the method runs. Subclasses supply
 * getStorage and may override afterInvoke and onException, which run after a normal return or on a
 * thrown exception.
 */
package com.drarenor.app.service.interceptor;

import com.drarenor.app.service.DWServiceChainInfoStorage;
import com.drarenor.app.service.utils.DWServiceChainUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DWCallOuterAPIBaseInterceptor<T> implements MethodInterceptor {

    private static Log log = LogFactory.getLog(DWCallOuterAPIBaseInterceptor.class);

    
    @SuppressWarnings({ "unchecked"})
    private Class<T> targetArgumentType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];


    public Object invoke(MethodInvocation invocation) throws Throwable {

        Method method = invocation.getMethod();
        Object target = invocation.getThis();
        Object[] arguments = invocation.getArguments();
        T targetArgument = this.getTargetArgument(arguments);

        // A missing argument is only logged; the call still proceeds without chain info.
        if (targetArgument == null) {
            log.error(String.format("service chain target argument(type=%s) is null, can not deliver session info to next API!"
                    , this.targetArgumentType.getName()));
        } else {
            this.beforeInvoke(targetArgument);
        }

        try {
            // The method is called reflectively on the target with the original arguments; an
            // exception thrown by afterInvoke also reaches onException.
            Object result = method.invoke(target, arguments);
            this.afterInvoke(result);
            return result;
        }
        catch(Throwable e) {
            if (e instanceof InvocationTargetException) {
                // Unwrapped so onException and the caller see the exception the method threw
                // rather than the reflection wrapper.
                e = ((InvocationTargetException) e).getTargetException();
            }
            this.onException(e);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    protected T getTargetArgument(Object[] arguments) {
        T targetArgument = null;
        // The first non-null argument whose class is T or a subtype wins; the result is null when
        // none match or the array is empty.
        for (Object argument : arguments) {
            if (argument != null && this.targetArgumentType.isAssignableFrom(argument.getClass())) {
                targetArgument = (T)argument;
                break;
            }
        }
        return targetArgument;
    }
    
    protected void beforeInvoke(T targetArgument) {
        DWServiceChainInfoStorage storage = this.getStorage(targetArgument);
        DWServiceChainUtils.beforeInvokeOutterAPI(storage);
    }

    protected abstract DWServiceChainInfoStorage getStorage(T targetArgument);

    protected void afterInvoke(Object result){
    }

    protected void onException(Throwable e) {

    }
}
