/*
 * Adjusts the supported areas of usage indicators for test and local runs.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.app.cloud.resources.configuration.indicator.DMCDownloadIndicatorConfiguration;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;

import java.util.List;

public class TestModeUtils {

    /**
     * For each indicator, "aliyun" gains "paas" and loses "prod"; "test" is added only for the DMC
     * download indicator, whose ID is compared ignoring case, and removed from all others.
     */
    static void prepareForTestMode(List<UsageIndicator> usageIndicatorList) {
        for (UsageIndicator indicator : usageIndicatorList) {
            indicator.addSupportArea("aliyun","paas");
            if(DMCDownloadIndicatorConfiguration.INDICATOR_ID_DMC_DOWNLOAD.equalsIgnoreCase(indicator.getId())){
                // DMC Download应该支持test 其余的暂不支持
                indicator.addSupportArea("aliyun","test");
            }else{
                indicator.removeSupportArea("aliyun","test");
            }
            indicator.removeSupportArea("aliyun","prod");
        }
    }

    /**
     * Called from indicatorLoader when testMode is "local"; with an empty body, the list stays
     * unchanged.
     */
    static void prepareForLocalMode(List<UsageIndicator> list) {
        //not do now
    }
}
