/*
 * Stand-in for the maker's Apollo wrapper library: the kinds of change (same names as apollo-client's).
 */
package com.drarenor.apollo.group.enums;

public enum GroupPropertyChangeType {
    ADDED, MODIFIED, DELETED
}
