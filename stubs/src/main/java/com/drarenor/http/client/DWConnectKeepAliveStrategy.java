// Stand-in for the maker's DW HTTP client library (com.drarenor.http): keeps a connection alive for
// the time the server's Keep-Alive header names, else for a set timeout.
package com.drarenor.http.client;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

public class DWConnectKeepAliveStrategy implements ConnectionKeepAliveStrategy {

    private int keepAliveTimeout = 30000;

    /** @param keepAliveTimeout milliseconds */
    public void setKeepAliveTimeout(int keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        long serverTimeout = DefaultConnectionKeepAliveStrategy.INSTANCE.getKeepAliveDuration(response, context);
        return serverTimeout > 0 ? serverTimeout : keepAliveTimeout;
    }
}
