package com.drarenor.app.serviceclient.rpc;

import com.drarenor.app.container.exceptions.DWInvocationException;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Runs an invocation and reads its result as the given type.
 */
public interface IDWInvoker {

    <R> R invoke(IDWInvocation invocation, Class<R> resultType) throws DWInvocationException, IOException;

    <R> R invoke(IDWInvocation invocation, Type entityTypeOfR) throws DWInvocationException, IOException;
}
