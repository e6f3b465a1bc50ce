// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): where the ESP (EAI bus) and the metadata center are.
package com.drarenor.athena.esp.sdk.init;

public final class EspSdkInitialize {

    private static volatile String espUrl;
    private static volatile String mdcUrl;
    private static volatile boolean espRouting;

    private EspSdkInitialize() {
    }

    public static void initConfig(String espUrl, String mdcUrl) {
        EspSdkInitialize.espUrl = espUrl;
        EspSdkInitialize.mdcUrl = mdcUrl;
    }

    public static void enableEspRouting(boolean enabled) {
        espRouting = enabled;
    }

    public static String getEspUrl() {
        return espUrl;
    }

    public static String getMdcUrl() {
        return mdcUrl;
    }

    /** Whether calls go through the ESP bus (else straight to the service's host). */
    public static boolean isEspRouting() {
        return espRouting;
    }
}
