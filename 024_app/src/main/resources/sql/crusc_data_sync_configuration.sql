-- JDBC/Mongo/ES sync of usage details, one row an indicator and area (read at start by
-- SyncDataConfiguration through IOMUsageDetailsJdbcSyncService.getAllSyncConfigurations).
CREATE TABLE IF NOT EXISTS crusc_data_sync_configuration (
  id BIGINT NOT NULL AUTO_INCREMENT,
  indicatorId VARCHAR(64) NOT NULL,
  area VARCHAR(16) NOT NULL,
  sourceDbType VARCHAR(16) NOT NULL,
  sourceUrl VARCHAR(512) NOT NULL,
  sourceUserName VARCHAR(128) NULL,
  sourcePassWord VARCHAR(128) NULL,
  sourceDbName VARCHAR(128) NULL,
  sourceTableName VARCHAR(128) NULL,
  sourceQuery TEXT NULL,
  sourceColumns VARCHAR(2048) NOT NULL,
  targetDbType VARCHAR(16) NOT NULL,
  targetUrl VARCHAR(512) NOT NULL,
  targetUserName VARCHAR(128) NULL,
  targetPassWord VARCHAR(128) NULL,
  targetTableName VARCHAR(128) NOT NULL,
  targetPreSql TEXT NULL,
  targetColumns VARCHAR(2048) NOT NULL,
  PRIMARY KEY (id)
);
