/*
 * Stand-in for the maker's Apollo wrapper library: one platform file held by the config center.
 */
package com.drarenor.apollo.platform;

import com.ctrip.framework.apollo.ConfigFile;

public class PlatformConfigFile {

    private final ConfigFile configFile;

    PlatformConfigFile(ConfigFile configFile) {
        this.configFile = configFile;
    }

    public String getContent() {
        return configFile.getContent();
    }
}
