/*
 * Base type for usage-calculation cycles, each identified by the string from getId.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.pojo;

public abstract class UsageCalculatorCycleType {
    public abstract String getId();
}
