/*
 * Stand-in for the maker's Apollo wrapper library: a properties namespace of the application.
 */
package com.drarenor.apollo.application;

import com.ctrip.framework.apollo.Config;
import com.drarenor.apollo.application.model.ApplicationConfigChange;
import com.drarenor.apollo.internal.ApolloConfig;

public class ApplicationConfig extends ApolloConfig<ApplicationConfigChange> {

    ApplicationConfig(Config config) {
        super(config, ApplicationConfigChange::of);
    }
}
