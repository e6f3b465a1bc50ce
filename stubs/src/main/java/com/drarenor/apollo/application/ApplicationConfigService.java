/*
 * Stand-in for the maker's Apollo wrapper library (com.drarenor.apollo, not served by any registry):
 * hands on to the served apollo-client ConfigService for the application's own namespaces.
 */
package com.drarenor.apollo.application;

import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;

public final class ApplicationConfigService {

    private ApplicationConfigService() {
    }

    public static ApplicationConfig getConfig(String namespace) {
        return new ApplicationConfig(ConfigService.getConfig(namespace));
    }

    public static ApplicationConfigFile getConfigFile(String namespace, ConfigFileFormat format) {
        return new ApplicationConfigFile(ConfigService.getConfigFile(namespace, format));
    }
}
