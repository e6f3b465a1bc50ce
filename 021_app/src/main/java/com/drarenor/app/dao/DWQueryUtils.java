/*
 * A deprecated final class that has no members.
 */
package com.drarenor.app.dao;

@Deprecated
public final class DWQueryUtils {
}
