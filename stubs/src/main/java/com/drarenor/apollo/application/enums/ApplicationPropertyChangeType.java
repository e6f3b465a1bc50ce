/*
 * Stand-in for the maker's Apollo wrapper library: the kinds of change (same names as apollo-client's).
 */
package com.drarenor.apollo.application.enums;

public enum ApplicationPropertyChangeType {
    ADDED, MODIFIED, DELETED
}
