/*
 * String keys shared by the Seata helpers: one named for the transaction id header, one for the
 * enable property.
 */
package com.drarenor.app.sql.transaction.seata;

public class DWSeataConstants {

    public static final String KEY_HEADER_GTXID = "TX_XID";

    public static final String KEY_ENABLED = "seata.enabled";

}
