/*
 * Formats method-call data into bounded strings for the operation log records. Parameter lists are
 * joined with ";;", and Gson-serialized arguments and return values are cut to stringMaxLength
 * characters. It also makes 32-character random log ids, combines a configuration flag with an
 * annotation flag, and reads the trace id from DWServiceContext. Every method is static and the
 * class keeps no per-call state, so the record builders call it directly.
 */
package com.drarenor.app.log.operation.utils;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWLogOperationDataHelper {

    private static final Log log = LogFactory.getLog(DWLogOperationDataHelper.class);

    /**
     * Read once when the class loads, so a later change of log level does not affect getTraceId's
     * debug output; getCombine checks the level on each call instead.
     */
    private static boolean isDebugEnabled = log.isDebugEnabled();

    private static int stringMaxLength = 1000;

    /**
     * The result is true only when both flags are true: topLevel false gives false whatever
     * secondLevel is, and topLevel true passes secondLevel through. property only labels the debug
     * line.
     */
    public static boolean getCombine(String property, boolean topLevel, boolean secondLevel) {

        boolean returnValue = false;
        if (topLevel) {
            returnValue = secondLevel;
        } else {
            returnValue = topLevel;
        }

        if (log.isDebugEnabled()) log.debug(String.format("[%s] vaule=%b (properties:%b, annotation:%b)", property, returnValue, topLevel, secondLevel));
        return returnValue;
    }

    @Deprecated
    public static String getTraceId() {

        String traceId = DWServiceContext.getContext().getTraceId();
        if (isDebugEnabled) {
            log.debug(String.format("[DWLogOperationDataHelper] getTraceId()=%s", traceId));
        }

        return traceId;
    }

    /**
     * 產生32字的log_id字串
     * @return
     */
    public static String generateLogId() {
        // A UUID string has 36 characters including four hyphens; removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Renders each element as its toString() followed by its simple class name in parentheses, and
     * null elements as "(Unknown)", joined with ";;". For example {"abc", 5} gives
     * "abc(String);;5(Integer)". The array itself must not be null, or the loop throws.
     */
    public static String getParameterData(Object[] parametersObj) {
        List<String> parametersData = new ArrayList<String>();

        for (Object p : parametersObj) {
            StringBuilder rowTemp = new StringBuilder();

            if (p == null) {
                rowTemp.append("(Unknown)");
            } else {
                rowTemp.append(p.toString());
                rowTemp.append("(").append(p.getClass().getSimpleName()).append(")");
            }

            parametersData.add(rowTemp.toString());
        }

        String result = StringUtils.join(parametersData.toArray(), ";;");
        return result;
    }

    public static Object getReturnValueReadableData(Object result) throws Exception {

        if (result == null) {
            return result;
        }

        // Serializes with the runtime class, then abbreviate keeps the text at most
        // stringMaxLength characters, ending in "..." when cut.
        result = StringUtils.abbreviate(DWGsonProvider.getGson().toJson(result, result.getClass()), stringMaxLength);
        return result;
    }

    public static String getInputValueReadableData(MethodInvocation invocation) {
        StringBuilder message = new StringBuilder();
        Object[] arguments = invocation.getArguments();

        if (arguments == null) {
            message.append(arguments);
        } else {
            for (int i = 0; i < arguments.length; i++) {
                if (i != 0) {
                    message.append(", ");
                }

                if (arguments[i] == null) {
                    message.append("null");
                } else {
                    Object argumentJson = DWGsonProvider.getGson().toJson(arguments[i]);
                    message.append(argumentJson);
                }
            }
        }

        message.append(")");

        return StringUtils.abbreviate(message.toString(), stringMaxLength);
    }
}
