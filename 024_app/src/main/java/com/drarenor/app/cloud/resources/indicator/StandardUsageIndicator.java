/*
 * Concrete UsageIndicator adding nothing beyond passing id, name and type.
 */
package com.drarenor.app.cloud.resources.indicator;

public class StandardUsageIndicator extends UsageIndicator {
    public StandardUsageIndicator(String id, String name, int type) {
        super(id, name, type);
    }
}
