// Stand-in for the maker's DW HTTP client library (com.drarenor.http): a wait that grows by a fixed step with each retry
// (JSON: {"type":"arithmeticSequence","initial":500,"difference":500} waits 500, 1000, 1500 ms).
package com.drarenor.http.client;

public class DWHttpRetryArithmeticSequenceBackoff implements DWHttpRetryBackoff {

    private long initial;
    private long difference;

    @Override
    public long getInterval(int executionCount) {
        return initial + difference * Math.max(0, executionCount - 1);
    }
}
