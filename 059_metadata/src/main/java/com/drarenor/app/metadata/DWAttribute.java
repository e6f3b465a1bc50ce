/*
 * Marker type with no members; attribute collections hold its implementations.
 */
package com.drarenor.app.metadata;

public abstract interface DWAttribute
{
}
