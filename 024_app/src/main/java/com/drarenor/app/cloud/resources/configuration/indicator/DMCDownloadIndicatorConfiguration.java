package com.drarenor.app.cloud.resources.configuration.indicator;

/**
 * The DMC (document center) download indicator: only its id is referred to (test mode keeps it in
 * the aliyun test area); no built-in bean registers it.
 */
public class DMCDownloadIndicatorConfiguration {

    /**
     * Other code matches the indicator by this exact string, so renaming it breaks those lookups.
     */
    public static final String INDICATOR_ID_DMC_DOWNLOAD = "21-dmc-download";
}
