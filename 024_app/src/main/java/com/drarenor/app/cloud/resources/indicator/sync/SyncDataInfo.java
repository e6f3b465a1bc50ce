package com.drarenor.app.cloud.resources.indicator.sync;

import lombok.Data;

/**
 * 数据同步配置 of an indicator in an area (a crusc_data_sync_configuration row): where the details
 * are read (source) and where they are written (target). Source and target columns pair by
 * position.
 */
@Data
public class SyncDataInfo {
    private String indicatorId;
    /**
     * One configuration per indicator and area, so one indicator can sync differently in each
     * area.
     */
    private String area;
    private Source source;
    private Target target;

    @Data
    public static class Source {
        private ConnectionInfo connectionInfo;
        private String dbType;
        private String dbName;
        private String sourceTableName;
        /**
         * The read statement (SQL, a Mongo filter or an ES query) with ${…} time placeholders.
         */
        private String query;
        /**
         * Pairs by index with the target's columns: source column i is written to target column i,
         * so both lists need the same length and order.
         */
        private String[] columns;
    }

    @Data
    public static class Target {
        private ConnectionInfo connectionInfo;
        private String dbType;
        private String targetTableName;
        /**
         * Run before writing, e.g. to delete the rows of the period again.
         */
        private String preSql;
        private String[] columns;
    }
}
