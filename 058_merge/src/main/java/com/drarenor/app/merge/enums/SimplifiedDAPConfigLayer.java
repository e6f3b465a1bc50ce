/*
 * Names two configuration layers, platform and application, as plain constants.
 */
package com.drarenor.app.merge.enums;

public enum SimplifiedDAPConfigLayer {

    PLATFORM,
    APPLICATION

}
