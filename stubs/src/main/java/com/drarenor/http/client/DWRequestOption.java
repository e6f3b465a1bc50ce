// Stand-in for the maker's DW HTTP client library (com.drarenor.http): options of one call.
package com.drarenor.http.client;

public class DWRequestOption {

    private final boolean loadBalance;

    /**
     * @param loadBalance send this call with the load-balance flag on (when the client has load
     *                    balancing enabled)
     */
    public DWRequestOption(boolean loadBalance) {
        this.loadBalance = loadBalance;
    }

    public boolean isLoadBalance() {
        return loadBalance;
    }
}
