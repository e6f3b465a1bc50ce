/*
 * Stand-in for the maker's Apollo wrapper library: a non-properties namespace of the group.
 */
package com.drarenor.apollo.group;

import com.ctrip.framework.apollo.ConfigFile;
import com.drarenor.apollo.group.model.GroupConfigChange;
import com.drarenor.apollo.internal.ApolloConfigFile;

public class GroupConfigFile extends ApolloConfigFile<GroupConfigChange> {

    GroupConfigFile(ConfigFile configFile) {
        super(configFile, GroupConfigChange::of);
    }
}
