/*
 * Builds the gateway's EAI REST paths once, from two config properties. The base is the configured
 * URL, or "/eai" if it is unset, blank or an unreplaced placeholder. A custom id is appended if
 * one is set, and the callback and syncProd paths are derived from that result.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.common.DWApplicationConfigUtils;

public class EaiRestfulUrlUtils {
    private static final String DEFAULT_URL          = "/eai";

    private static String EAI_URL;
    private static String EAI_CALLBACK_URL;
    private static String EAI_SYNCPROD_URL;

    static {
        // Runs only once, at class initialisation; refresh is private, so later property changes
        // are not seen.
        refresh();
    }

    private static void refresh() {
        String url = DWApplicationConfigUtils.getProperty("eaiRestfulUrl");
        if (url != null) {
            url = url.trim();
        }
        // an unreplaced build placeholder counts as not configured
        if ("@eaiRestfulUrl@".equals(url)) {
            url = null;
        }
        // A whitespace-only value trims to an empty string and falls back to the default.
        if (url != null && url.length() > 0) {
            EAI_URL = url;
        }
        else {
            EAI_URL = DEFAULT_URL;
        }

        String customId = DWApplicationConfigUtils.getProperty("eaiRestfulCustomId");
        if (customId != null) {
            customId = customId.trim();
        }
        if ("@eaiRestfulCustomId@".equals(customId)) {
            customId = null;
        }
        if (customId != null && customId.length() > 0) {
            // For example, base "/eai" and id "abc" give "/eai/abc".
            EAI_URL = EAI_URL + "/" + customId;
        }

        // Derived after the id is appended, so the example gives "/eai/abc/callback".
        EAI_CALLBACK_URL = EAI_URL + "/callback";
        EAI_SYNCPROD_URL = EAI_URL + "/syncProd";
    }

    public static String getUrl() {
        return EAI_URL;
    }

    public static String getCallbackUrl() {
        return EAI_CALLBACK_URL;
    }

    public static String getSyncProdUrl() {
        return EAI_SYNCPROD_URL;
    }
}
