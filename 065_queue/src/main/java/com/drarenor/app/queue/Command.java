/*
 * Lists the command kinds, each paired with a camel-case string. That string is what toString
 * returns, so concatenation yields, for example, "reRegister" for REREGISTER rather than the
 * constant name.
 */
package com.drarenor.app.queue;

public enum Command {
    REGISTER("register"),
    REREGISTER("reRegister"),
    QUERY_REGISTER("queryRegister"),
    QUERY_EAI_REGISTER("queryEaiRegister"),
    INVOKE_SAAS_SERVICE("invokeSaasService"),
    INVOKE_TENANT_DAP_SERVICE("invokeTenantDapService"),
    INVOKE_DAP_SERVICE("invokeDapService"),
    INVOKE_THIS_DAP_SERVICE("invokeThisDapService"),
    INVOKE_OTHER_DAP_SERVICE("invokeOtherDapService"),
    BROADCAST("broadcast"),
    SEND_MESSAGE("sendMessage"),
    SEND_CONFIG("sendConfig"),
    SEND_DATA("sendData");

    private final String value;

    Command(String value) {
        this.value = value;
    }

    /**
     * Code that needs the constant name must use name(), because toString is overridden.
     */
    @Override
    public String toString() {
        return value;
    }
}
