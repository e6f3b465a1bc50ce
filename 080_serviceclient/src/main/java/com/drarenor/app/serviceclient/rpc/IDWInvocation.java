package com.drarenor.app.serviceclient.rpc;

import com.drarenor.app.serviceclient.rpc.protocol.IDWInvTarget;

/**
 * One call: its target and its message.
 */
public interface IDWInvocation {

    /**
     * DWHttpRequestConverter needs both this and a target with a URI.
     */
    IDWInvTarget getTarget();

    IDWInvMessage getMessage();
}
