/*
 * Holds the string codes accepted for the action and development-mode arguments, plus two key
 * names; the private constructor blocks instantiation.
 */
package com.drarenor.app.merge;

public final class ConstDef {

    public final static String METHOD_VALID = "0";
    public final static String METHOD_MERGE = "1";
    public final static String MODULAR_MODE = "0";
    public final static String SIMPLIFIED_MODE = "1";
    public final static String KEY_APP_ID = "appId";
    public final static String KEY_IAM_AP_TOKEN = "iamApToken";

    private ConstDef()
    {
    }
}
