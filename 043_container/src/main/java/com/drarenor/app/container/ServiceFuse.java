/*
 * Performs the actual reflective service call when DWFuseExecutor runs it. It reads the method,
 * target object and argument array that DWMethod.invoke stores under fixed keys.
 */
package com.drarenor.app.container;

import com.drarenor.gateway.fuse.DWReturnFuse;
import com.drarenor.gateway.fuse.execute.DWFuseParameter;

import java.lang.reflect.Method;

/**
 * 服务方法执行自定义熔断器
 */
public class ServiceFuse implements DWReturnFuse<Object> {

    @Override
    public Object execute(DWFuseParameter parameter) throws Exception {
        // 以反射呼叫服務方法
        Method method = parameter.get("method");
        Object service = parameter.get("service");
        Object[] invokeParameterList = parameter.get("invokeParameterList");

        return method.invoke(service, invokeParameterList);
    }
}
