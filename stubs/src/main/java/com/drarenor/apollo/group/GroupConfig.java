/*
 * Stand-in for the maker's Apollo wrapper library: a properties namespace of the group.
 */
package com.drarenor.apollo.group;

import com.ctrip.framework.apollo.Config;
import com.drarenor.apollo.group.model.GroupConfigChange;
import com.drarenor.apollo.internal.ApolloConfig;

public class GroupConfig extends ApolloConfig<GroupConfigChange> {

    GroupConfig(Config config) {
        super(config, GroupConfigChange::of);
    }
}
