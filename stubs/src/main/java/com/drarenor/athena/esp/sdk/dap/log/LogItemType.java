// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): which side of a call a DAP log item records.
package com.drarenor.athena.esp.sdk.dap.log;

public enum LogItemType {
    /** The call as sent (state code D00). */
    REQUEST("D00"),
    /** The answer (state code 019). */
    RESPONSE("019");

    private final String stateCode;

    LogItemType(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateCode() {
        return stateCode;
    }
}
