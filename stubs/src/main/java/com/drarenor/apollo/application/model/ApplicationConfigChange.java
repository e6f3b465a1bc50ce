/*
 * Stand-in for the maker's Apollo wrapper library: one change in a namespace of the application.
 */
package com.drarenor.apollo.application.model;

import com.ctrip.framework.apollo.enums.PropertyChangeType;
import com.drarenor.apollo.application.enums.ApplicationPropertyChangeType;
import com.drarenor.apollo.internal.ApolloChange;

public class ApplicationConfigChange extends ApolloChange<ApplicationPropertyChangeType> {

    private ApplicationConfigChange(ApplicationPropertyChangeType changeType, String oldValue, String newValue) {
        super(changeType, oldValue, newValue);
    }

    public static ApplicationConfigChange of(PropertyChangeType changeType, String oldValue, String newValue) {
        return new ApplicationConfigChange(ApplicationPropertyChangeType.valueOf(changeType.name()), oldValue, newValue);
    }
}
