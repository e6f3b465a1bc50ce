package com.drarenor.app.eai;

/**
 * How the body of an EAI call is carried, sent as the digi-protocol header: raw wraps the
 * parameters in std_data, serial sends zipped data, ftp names a zip path on the FTP server.
 */
public enum DigiProtocol {
    raw("raw"),
    serial("serial"),
    ftp("ftp");

    /**
     * The text sent as the digi-protocol header. It equals the constant's name.
     */
    private final String value;

    DigiProtocol(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
