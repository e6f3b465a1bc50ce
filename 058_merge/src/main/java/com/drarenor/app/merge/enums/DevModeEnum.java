/*
 * Lists the development modes, each pairing a string code with a display name; getDevModeEnum maps
 * a code back to its constant.
 */
package com.drarenor.app.merge.enums;

public enum DevModeEnum {
    MODULAR("0", "模組式"),
    SIMPLIFIED("1", "簡易式");

    private String value;
    private String name;

    DevModeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Searches the constants linearly; an unknown or null code returns null, so callers must check
     * the result.
     */
    public static DevModeEnum getDevModeEnum(String value) {
        for (DevModeEnum devModeEnum : DevModeEnum.values()) {
            if (devModeEnum.getValue().equals(value)) {
                return devModeEnum;
            }
        }

        return null;
    }
}
