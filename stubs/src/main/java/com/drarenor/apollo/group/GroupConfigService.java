/*
 * Stand-in for the maker's Apollo wrapper library (com.drarenor.apollo, not served by any registry):
 * hands on to the served apollo-client ConfigService. A group's namespaces are read as the public
 * namespaces "<group.app.id>.<name>" (system property group.app.id); without a group, as "<name>".
 */
package com.drarenor.apollo.group;

import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;

public final class GroupConfigService {

    private GroupConfigService() {
    }

    public static GroupConfig getConfig(String namespace) {
        return new GroupConfig(ConfigService.getConfig(groupNamespace(namespace)));
    }

    public static GroupConfigFile getConfigFile(String namespace, ConfigFileFormat format) {
        return new GroupConfigFile(ConfigService.getConfigFile(groupNamespace(namespace), format));
    }

    private static String groupNamespace(String namespace) {
        String group = System.getProperty("group.app.id", "");
        return group.isEmpty() ? namespace : group + "." + namespace;
    }
}
