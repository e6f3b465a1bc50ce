/*
 * Pairs a target with a message as the single value an invoker takes; both are fixed at
 * construction and neither is checked for null.
 */
package com.drarenor.app.serviceclient.rpc;

import com.drarenor.app.serviceclient.rpc.protocol.IDWInvTarget;

public class DWInvocation implements IDWInvocation {

    private IDWInvTarget target;
    private IDWInvMessage message;

    public DWInvocation(IDWInvTarget target, IDWInvMessage message) {
        this.target = target;
        this.message = message;
    }

    @Override
    public IDWInvTarget getTarget() {
        return target;
    }

    @Override
    public IDWInvMessage getMessage() {
        return message;
    }
}
