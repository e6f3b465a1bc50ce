/*
 * Holds the URL, user name and password for one database connection, all set by the constructor;
 * Lombok @Data generates the accessors.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import lombok.Data;

/**
 * 数据库连接信息 of a sync source or target (crusc_data_sync_configuration).
 */
@Data
public class ConnectionInfo {
    private String url;
    private String userName;
    private String password;

    public ConnectionInfo(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }
}
