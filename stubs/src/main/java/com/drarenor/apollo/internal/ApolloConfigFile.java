/*
 * Stand-in for the maker's Apollo wrapper library: a non-properties namespace (xml, json, yaml...),
 * handing on to the served apollo-client ConfigFile.
 */
package com.drarenor.apollo.internal;

import com.ctrip.framework.apollo.ConfigFile;

public class ApolloConfigFile<C> {

    private final ConfigFile configFile;
    private final ApolloChange.Factory<C> factory;

    protected ApolloConfigFile(ConfigFile configFile, ApolloChange.Factory<C> factory) {
        this.configFile = configFile;
        this.factory = factory;
    }

    public String getContent() {
        return configFile.getContent();
    }

    public void addChangeListener(ChangeListener<C> listener) {
        configFile.addChangeListener(event -> listener.onChange(
                factory.create(event.getChangeType(), event.getOldValue(), event.getNewValue())));
    }

    public interface ChangeListener<C> {
        void onChange(C change);
    }
}
