/*
 * A Callable that runs one ServiceClient invocation of a target with a message and returns the
 * result as the requested type. It carries the service context from the place where it was created
 * to wherever call() runs, setting that context before building the client and invoking.
 */
package com.drarenor.app.serviceclient.rpc.concurrent;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.ServiceClient;
import com.drarenor.app.serviceclient.rpc.DWDapInvTarget;
import com.drarenor.app.serviceclient.rpc.DWInvMessage;

import java.util.concurrent.Callable;

public class DWServiceCallable<T>  implements Callable<T> {
    
    /**
     * This field initializer runs for both constructors, so even the no-argument form captures the
     * context current at construction; the setters never refresh it.
     */
    private DWServiceContext _serviceContext = DWServiceContext.getContext();
    private DWDapInvTarget _invTarget;
    private DWInvMessage _message;
    private Class<T> _resultType;

    public DWServiceCallable() {

    }

	public DWServiceCallable(DWDapInvTarget invTarget, DWInvMessage message, Class<T> resultType) {
		_invTarget = invTarget;
		_message = message;
		_resultType = resultType;
	}

	@Override
	public T call() throws Exception {
        DWServiceContext.setContext(_serviceContext);
		ServiceClient serviceClient = new ServiceClient();
        T result = serviceClient.invoke(_invTarget, _message, _resultType);
        return result;
    }

    public DWDapInvTarget get_invTarget() {
        return _invTarget;
    }

    public void set_invTarget(DWDapInvTarget _invTarget) {
        this._invTarget = _invTarget;
    }

    public DWInvMessage get_message() {
        return _message;
    }

    public void set_message(DWInvMessage _message) {
        this._message = _message;
    }

    public Class<T> get_resultType() {
        return _resultType;
    }

    public void set_resultType(Class<T> _resultType) {
        this._resultType = _resultType;
    }
	
}
