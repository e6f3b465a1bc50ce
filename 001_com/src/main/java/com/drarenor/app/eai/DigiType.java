package com.drarenor.app.eai;

/**
 * How an EAI call is answered, sent as the digi-type header: sync answers at once, async and
 * fasync answer later through the callback named in digi-callback-callback.
 */
public enum DigiType {
    sync("sync"),
    async("async"),
    fasync("fasync");

    /**
     * The header text. It equals the constant's name, so value() and name() agree.
     */
    private final String value;

    DigiType(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
