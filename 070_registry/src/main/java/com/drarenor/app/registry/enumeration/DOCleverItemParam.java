package com.drarenor.app.registry.enumeration;

/**
 * DOCleverItemParam
 * Metadata param keys defined by our owned doclever,
 * only use for doclever API extracting
 */

public enum DOCleverItemParam {

    PARAM("param"),
    REQUEST("request"),
    QUERY_PARAM("queryParam"),
    HEADER("header"),
    BODY_PARAM("bodyParam"),
    BODY_INFO("bodyInfo"),
    OUT_PARAM("outParam"),
    DATA("data"),
    NAME("name"),
    TYPE("type"),
    MUST("must"),
    REMARK("remark"),
    RAW_JSON("rawJSON"),
    MOCK("mock"),
    PROJECT("project"),
    GROUP("group"),
    METHOD("method"),
    URL("url");

    private final String keyName;

    DOCleverItemParam(String keyName) {
        this.keyName = keyName;
    }

    public String keyName() {
        return keyName;
    }
}
