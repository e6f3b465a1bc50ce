/*
 * Deprecated enum with no constants, so it defines no values.
 */
package com.drarenor.app.common;

@Deprecated
public enum DWSimplifiedBusinessLayer {;
}
