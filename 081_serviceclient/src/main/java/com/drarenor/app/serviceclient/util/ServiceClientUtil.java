/*
 * Writes an exception's full stack trace, causes included, into one string and logs it as a single
 * error entry.
 */
package com.drarenor.app.serviceclient.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;

public class ServiceClientUtil {

    /**
     * Logs the exception's stack trace as an error.
     */
    public static void logStackTrace(Log log, Exception e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        log.error(stringWriter.toString());
    }
}
