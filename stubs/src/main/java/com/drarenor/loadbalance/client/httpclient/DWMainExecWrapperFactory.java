// Stand-in for the maker's load-balance library (com.drarenor.loadbalance): gives the wrapper that, before each execution, sets the
// running thread's load-balance flag to what the request's context carries.
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.http.context.DWLoadBalanceUtils;

public class DWMainExecWrapperFactory {

    public DWMainExecWrapper getWrapper() {
        return mainExec -> (route, request, context, execAware) -> {
            DWLoadBalanceUtils.restoreSetting(context);
            return mainExec.execute(route, request, context, execAware);
        };
    }
}
