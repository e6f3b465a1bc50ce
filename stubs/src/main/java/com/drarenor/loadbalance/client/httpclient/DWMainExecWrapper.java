// Stand-in for the maker's load-balance library (com.drarenor.loadbalance): wraps the main execution stage of an Apache HttpClient.
package com.drarenor.loadbalance.client.httpclient;

import org.apache.http.impl.execchain.ClientExecChain;

public interface DWMainExecWrapper {

    ClientExecChain wrap(ClientExecChain mainExec);
}
