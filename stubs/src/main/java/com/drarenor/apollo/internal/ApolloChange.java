/*
 * Stand-in for the maker's Apollo wrapper library (com.drarenor.apollo, not served by any registry):
 * one change of a key or file, as handed on from the served apollo-client.
 */
package com.drarenor.apollo.internal;

public class ApolloChange<T extends Enum<T>> {
    private final T changeType;
    private final String oldValue;
    private final String newValue;

    protected ApolloChange(T changeType, String oldValue, String newValue) {
        this.changeType = changeType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public T getChangeType() {
        return changeType;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    /** Makes the wrapper's change object from apollo-client's change type and values. */
    public interface Factory<C> {
        C create(com.ctrip.framework.apollo.enums.PropertyChangeType changeType, String oldValue, String newValue);
    }
}
