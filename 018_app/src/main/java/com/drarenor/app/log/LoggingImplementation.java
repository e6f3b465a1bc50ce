/*
 * Lists the two logging back ends the detector can report.
 */
package com.drarenor.app.log;

public enum LoggingImplementation {

    LOG4J2,
    LOGBACK;
}
