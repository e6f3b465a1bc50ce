package com.drarenor.app.cloud.resources.indicator;

/**
 * 指标的基本信息: id and name. A primary (parent) indicator is only this; a full indicator extends it.
 */
public class BaseUsageIndicator {
    /**
     * The id is final and identifies the indicator; only the name can change.
     */
    private final String id;
    private String name;

    public BaseUsageIndicator(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
