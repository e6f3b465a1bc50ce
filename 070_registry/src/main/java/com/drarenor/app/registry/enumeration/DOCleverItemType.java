package com.drarenor.app.registry.enumeration;

/**
 * DOCleverItemType
 * Param type codes of doclever and their metadata type names; DATE is not a doclever code, it is
 * set from the @date tag of the remark.
 */
public enum DOCleverItemType {

    STRING(0, "string"),
    NUMBER(1, "number"),
    BOOLEAN(2, "boolean"),
    ARRAY(3, "array"),
    OBJECT(4, "object"),
    DATE(5, "date");

    private final int key;

    private final String name;

    DOCleverItemType(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
