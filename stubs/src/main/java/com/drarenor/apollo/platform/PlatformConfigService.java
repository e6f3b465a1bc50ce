/*
 * Stand-in for the maker's Apollo wrapper library (com.drarenor.apollo, not served by any registry):
 * the platform's files, read through the served apollo-client ConfigService by namespace name.
 */
package com.drarenor.apollo.platform;

import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;

public final class PlatformConfigService {

    private PlatformConfigService() {
    }

    public static PlatformConfigFile getConfigFile(String namespace, ConfigFileFormat format) {
        return new PlatformConfigFile(ConfigService.getConfigFile(namespace, format));
    }
}
