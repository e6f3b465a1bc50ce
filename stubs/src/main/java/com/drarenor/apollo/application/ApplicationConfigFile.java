/*
 * Stand-in for the maker's Apollo wrapper library: a non-properties namespace of the application.
 */
package com.drarenor.apollo.application;

import com.ctrip.framework.apollo.ConfigFile;
import com.drarenor.apollo.application.model.ApplicationConfigChange;
import com.drarenor.apollo.internal.ApolloConfigFile;

public class ApplicationConfigFile extends ApolloConfigFile<ApplicationConfigChange> {

    ApplicationConfigFile(ConfigFile configFile) {
        super(configFile, ApplicationConfigChange::of);
    }
}
