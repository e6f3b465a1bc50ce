package com.drarenor.gateway.fuse.exception;

/**
 * Thrown by a fuse when the server answered with an error status that should count against the
 * circuit (e.g. 429, 502, 503, 504).
 */
public class DWServerErrorException extends Exception {

    private final int statusCode;

    public DWServerErrorException(int statusCode, String responseBody) {
        // The body goes into the message as it is, for example "HTTP status code 503: busy". A
        // null body shows as "null".
        super("HTTP status code " + statusCode + ": " + responseBody);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
