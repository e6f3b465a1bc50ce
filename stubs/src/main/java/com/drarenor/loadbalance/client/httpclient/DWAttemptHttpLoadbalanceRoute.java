// Stand-in for the maker's load-balance library (com.drarenor.loadbalance): a route planner that spreads every call round-robin over the
// target host's addresses, flagged or not.
package com.drarenor.loadbalance.client.httpclient;

import org.apache.http.protocol.HttpContext;

public class DWAttemptHttpLoadbalanceRoute extends DWDefaultHttpLoadbalanceRoute {

    @Override
    protected boolean shouldBalance(HttpContext context) {
        return true;
    }
}
