/*
 * Declares a result type that has no fields or methods.
 */
package com.drarenor.app.cloud.resources.indicator.calculator;

public class UsageStatsCalculateResult {
}
