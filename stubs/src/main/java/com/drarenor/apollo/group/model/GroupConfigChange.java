/*
 * Stand-in for the maker's Apollo wrapper library: one change in a namespace of the group.
 */
package com.drarenor.apollo.group.model;

import com.ctrip.framework.apollo.enums.PropertyChangeType;
import com.drarenor.apollo.group.enums.GroupPropertyChangeType;
import com.drarenor.apollo.internal.ApolloChange;

public class GroupConfigChange extends ApolloChange<GroupPropertyChangeType> {

    private GroupConfigChange(GroupPropertyChangeType changeType, String oldValue, String newValue) {
        super(changeType, oldValue, newValue);
    }

    public static GroupConfigChange of(PropertyChangeType changeType, String oldValue, String newValue) {
        return new GroupConfigChange(GroupPropertyChangeType.valueOf(changeType.name()), oldValue, newValue);
    }
}
