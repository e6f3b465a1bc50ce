/*
 * Template for collecting usage detail rows: collect runs the optional cleaner, then the
 * subclass's collectCore, then hands the detail rows left in the context to the optional writer.
 */
package com.drarenor.app.cloud.resources.indicator.collector;

/**
 * 采集明细数据
 *
 */
public abstract class AbstractDetailsCollector {
    
    public void collect(UsageDetailsCollectContext context) throws Exception {
        
        beforeCollect(context);
        
        collectCore(context);
        
        afterCollect(context);
        
    }
    
    protected void beforeCollect(UsageDetailsCollectContext context) throws Exception {
        UsageDetailsCleaner cleaner = context.getCleaner();
        if(cleaner == null) {
            return;
        }

        cleaner.clear(context);
    }

    protected abstract void collectCore(UsageDetailsCollectContext context) throws Exception;

    protected void afterCollect(UsageDetailsCollectContext context) throws Exception {
        UsageDetailsWriter writer = context.getWriter();
        if(writer == null) {
            return;
        }
        // Writes whatever collectCore left in the context and clears it; a subclass that already
        // digested its rows leaves an empty list here.
        writer.write(context, context.digestDetailsData());
    }
}
