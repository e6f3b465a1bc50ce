// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): the component's remote call. Of the
// RemoteCallService beans in @Order, the first whose condition() holds makes the call (E10CallStrategy for
// aiready.call-mode=e10); none holding is an error.
package com.drarenor.aiready.component.service;

import com.drarenor.aiready.component.dto.CallRequest;
import com.drarenor.aiready.component.dto.CallResponse;

import org.springframework.beans.factory.ObjectProvider;

public class RemoteCallSelector {

    private final ObjectProvider<RemoteCallService> remoteCallServices;

    public RemoteCallSelector(ObjectProvider<RemoteCallService> remoteCallServices) {
        this.remoteCallServices = remoteCallServices;
    }

    public CallResponse call(CallRequest request) {
        return remoteCallServices.orderedStream().filter(RemoteCallService::condition).findFirst()
                .orElseThrow(() -> new IllegalStateException("No RemoteCallService holds for " + request.getServiceName()))
                .call(request);
    }
}
