package com.drarenor.app.eai;

/**
 * Outcome of an EAI service as the digi-srvcode header of its answer or callback.
 */
public enum DigiSrvcode {
    success("000"),
    failure("999");

    /**
     * The header text: "000" for success, "999" for failure.
     */
    private final String value;

    DigiSrvcode(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
