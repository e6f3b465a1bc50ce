package com.drarenor.gateway.fuse.execute;

/**
 * Per-call options of the executor.
 * With autoFuseHttpStatusCode on, the executor judges a DWServerErrorException by its status code
 * and counts only 429 and 5xx; off, every DWServerErrorException the fuse throws counts.
 */
public class DWFuseOption {

    /**
     * On by default, so a 4xx other than 429 leaves the circuit alone.
     */
    private boolean autoFuseHttpStatusCode = true;

    /**
     * @return a new option with the default settings, free for the caller to change
     */
    public static DWFuseOption getDefaultOption() {
        // A new object on each call, so changing one never alters another caller's options.
        return new DWFuseOption();
    }

    public boolean isAutoFuseHttpStatusCode() {
        return autoFuseHttpStatusCode;
    }

    public void setAutoFuseHttpStatusCode(boolean autoFuseHttpStatusCode) {
        this.autoFuseHttpStatusCode = autoFuseHttpStatusCode;
    }

    @Override
    public String toString() {
        return "DWFuseOption{autoFuseHttpStatusCode=" + autoFuseHttpStatusCode + "}";
    }
}
