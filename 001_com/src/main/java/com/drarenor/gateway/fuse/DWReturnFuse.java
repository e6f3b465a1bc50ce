package com.drarenor.gateway.fuse;

import com.drarenor.gateway.fuse.execute.DWFuseParameter;

/**
 * A call guarded by {@link DWFuseExecutor}. Throwing DWServerErrorException counts as a failure
 * of the circuit; any other exception passes through uncounted.
 */
public interface DWReturnFuse<T> {

    /**
     * Called at most once per execute, and only after every circuit has let the call through.
     */
    T execute(DWFuseParameter fuseParameter) throws Exception;
}
