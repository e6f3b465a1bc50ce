/*
 * Stand-in for the maker's Apollo wrapper library: a properties namespace, handing change events of
 * the served apollo-client Config on to the listener.
 */
package com.drarenor.apollo.internal;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.model.ConfigChange;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;

import java.util.Set;

public class ApolloConfig<C> {

    private final Config config;
    private final ApolloChange.Factory<C> factory;

    protected ApolloConfig(Config config, ApolloChange.Factory<C> factory) {
        this.config = config;
        this.factory = factory;
    }

    public void addChangeListener(ChangeListener<C> listener) {
        config.addChangeListener(event -> listener.onChange(new ChangeEvent<>(event, factory)));
    }

    public interface ChangeListener<C> {
        void onChange(ChangeEvent<C> changeEvent);
    }

    public static class ChangeEvent<C> {
        private final ConfigChangeEvent event;
        private final ApolloChange.Factory<C> factory;

        ChangeEvent(ConfigChangeEvent event, ApolloChange.Factory<C> factory) {
            this.event = event;
            this.factory = factory;
        }

        public Set<String> changedKeys() {
            return event.changedKeys();
        }

        public C getChange(String key) {
            ConfigChange change = event.getChange(key);
            return factory.create(change.getChangeType(), change.getOldValue(), change.getNewValue());
        }
    }
}
