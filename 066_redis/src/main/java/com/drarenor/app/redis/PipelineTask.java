package com.drarenor.app.redis;

import com.drarenor.app.redis.service.DWPipielineService;

/**
 * The commands to send in one pipeline; their replies come back from DWRedisService.executePipelined.
 */
public interface PipelineTask {

    /**
     * The pipeline service methods return nothing; each reply appears in executePipelined's list,
     * in the order the commands were issued.
     */
    void execute(DWPipielineService pipielineService);
}
