/*
 * Two merge operations, each pairing a ConstDef method value with a display name.
 */
package com.drarenor.app.merge.enums;

import com.drarenor.app.merge.ConstDef;

public enum MethodEnum {
    VALID(ConstDef.METHOD_VALID, "檢查版本"),
    MERGE(ConstDef.METHOD_MERGE, "合併");

    private String value;
    private String name;

    MethodEnum(String value, String name) {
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
     * Linear search by exact, case-sensitive value; an unknown value or null returns null instead
     * of throwing.
     */
    public static MethodEnum getMethodEnum(String value) {
        for (MethodEnum methodEnum : MethodEnum.values()) {
            if (methodEnum.getValue().equals(value)) {
                return methodEnum;
            }
        }

        return null;
    }
}
