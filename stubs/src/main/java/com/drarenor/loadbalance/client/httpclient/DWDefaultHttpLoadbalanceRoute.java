// Stand-in for the maker's load-balance library (com.drarenor.loadbalance): a route planner that, for a call sent with the
// load-balance flag, spreads calls round-robin over all addresses the target host name resolves to.
package com.drarenor.loadbalance.client.httpclient;

import com.drarenor.http.context.DWLoadBalanceUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;

public class DWDefaultHttpLoadbalanceRoute extends DefaultRoutePlanner {

    private final AtomicInteger next = new AtomicInteger();

    public DWDefaultHttpLoadbalanceRoute() {
        super(null);
    }

    @Override
    public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
        if (host != null && host.getAddress() == null && shouldBalance(context)) {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(host.getHostName());
                InetAddress address = addresses[Math.floorMod(next.getAndIncrement(), addresses.length)];
                host = new HttpHost(address, host.getHostName(), host.getPort(), host.getSchemeName());
            } catch (UnknownHostException e) {
                // left to the connection, which reports the unknown host
            }
        }
        return super.determineRoute(host, request, context);
    }

    protected boolean shouldBalance(HttpContext context) {
        return context != null && Boolean.TRUE.equals(context.getAttribute(DWLoadBalanceUtils.CONTEXT_KEY_LOAD_BALANCE));
    }
}
