// Stand-in for the maker's load-balance library (com.drarenor.loadbalance): an Apache HttpClientBuilder whose main execution stage
// goes through a wrapper.
package com.drarenor.loadbalance.client.httpclient;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;

public class DWHttpClientBuild extends HttpClientBuilder {

    private final DWMainExecWrapper wrapper;

    protected DWHttpClientBuild(DWMainExecWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public static DWHttpClientBuild create(DWMainExecWrapper wrapper) {
        return new DWHttpClientBuild(wrapper);
    }

    @Override
    protected ClientExecChain decorateMainExec(ClientExecChain mainExec) {
        return wrapper == null ? mainExec : wrapper.wrap(mainExec);
    }
}
