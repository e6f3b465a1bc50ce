-- Usage details and stats of the built-in indicators 51-emc-email and 51-emc-sms (area prod; another
-- area's tables take the suffix _<area>). Details: one row a message sent (collected or synced),
-- grouped by type and callTenantId; stats: the calculator's rows, one per app, day (yyyyMMdd),
-- type and caller tenant, usageAmount the count of details. The DAO inserts only the columns
-- described in dw_rdbms_fields (load sql/dw_rdbms.sql first).
CREATE TABLE IF NOT EXISTS details_emc_usage (
  appId VARCHAR(64) NULL,
  type VARCHAR(32) NULL,
  callTenantId VARCHAR(64) NULL,
  sendingTime DATETIME NULL
);

CREATE TABLE IF NOT EXISTS stats_emc_usage (
  tenantId VARCHAR(64) NULL,
  appId VARCHAR(64) NULL,
  usageDate VARCHAR(8) NULL,
  type VARCHAR(32) NULL,
  callTenantId VARCHAR(64) NULL,
  usageAmount DECIMAL(20,6) NULL
);

DELETE FROM dw_rdbms_fields WHERE TABLE_NAME IN ('details_emc_usage', 'stats_emc_usage');
DELETE FROM dw_rdbms_tables WHERE table_name IN ('details_emc_usage', 'stats_emc_usage');

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES
  ('details_emc_usage', '消息中心使用明細'),
  ('stats_emc_usage', '消息中心使用統計');

INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('details_emc_usage', 'appId', 'varchar', 'N', 'Y', '64', 'N', 'N', 1),
  ('details_emc_usage', 'type', 'varchar', 'N', 'Y', '32', 'N', 'N', 2),
  ('details_emc_usage', 'callTenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 3),
  ('details_emc_usage', 'sendingTime', 'datetime', 'N', 'Y', NULL, 'N', 'N', 4),
  ('stats_emc_usage', 'tenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 1),
  ('stats_emc_usage', 'appId', 'varchar', 'N', 'Y', '64', 'N', 'N', 2),
  ('stats_emc_usage', 'usageDate', 'varchar', 'N', 'Y', '8', 'N', 'N', 3),
  ('stats_emc_usage', 'type', 'varchar', 'N', 'Y', '32', 'N', 'N', 4),
  ('stats_emc_usage', 'callTenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 5),
  ('stats_emc_usage', 'usageAmount', 'decimal', 'N', 'Y', '20', 'N', 'N', 6);
