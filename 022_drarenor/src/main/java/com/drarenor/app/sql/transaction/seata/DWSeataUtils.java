/*
 * Static helpers that read or bind the Seata global transaction XID through RootContext, and check
 * the enable flag in application config.
 */
package com.drarenor.app.sql.transaction.seata;

import com.drarenor.app.common.DWApplicationConfigUtils;

import io.seata.core.context.RootContext;

import org.apache.commons.lang3.BooleanUtils;

public class DWSeataUtils {


    public static String getDtxId() {
        return RootContext.getXID();
    }

    public static void setDtxId(String xid) {
        RootContext.bind(xid);
    }

    public static boolean getSeataEnabled() {
        String seataEnabled = DWApplicationConfigUtils.getProperty(DWSeataConstants.KEY_ENABLED, "false");
        // Missing property falls back to "false"; only text BooleanUtils accepts as true, such as
        // "true", "yes" or "on", yields true, while null or unrecognised text yields false.
        if (BooleanUtils.toBoolean(seataEnabled)) {
            return BooleanUtils.toBooleanObject(seataEnabled);
        } else {
            return false;
        }

    }

}
