-- Usage details and stats of the built-in indicators 51-emc-email and 51-emc-sms (area prod; another
-- area's tables take the suffix _<area>). Details: one row a message sent (collected or synced),
-- grouped by type and callTenantId; stats: the calculator's rows, one per app, day (yyyyMMdd),
-- type and caller tenant, usageAmount the count of details. The DAO inserts only the columns
-- described in dw_rdbms_fields (load sql/dw_rdbms.sql first).
-- details_general_service_invocations: one row a service call (area prod), by the calling app
-- (sysId) to an app (eventSource), read by the service invocation statistics of an ISV's apps.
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

CREATE TABLE IF NOT EXISTS details_general_service_invocations (
  id BIGINT NOT NULL AUTO_INCREMENT,
  sysId VARCHAR(128) NULL,
  eventSource VARCHAR(128) NULL,
  method VARCHAR(16) NULL,
  requestUrl VARCHAR(1024) NULL,
  invokeTime DATETIME(3) NULL,
  PRIMARY KEY (id)
);

DELETE FROM dw_rdbms_fields WHERE TABLE_NAME IN ('details_emc_usage', 'stats_emc_usage', 'details_general_service_invocations');
DELETE FROM dw_rdbms_tables WHERE table_name IN ('details_emc_usage', 'stats_emc_usage', 'details_general_service_invocations');

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES
  ('details_emc_usage', '消息中心使用明細'),
  ('stats_emc_usage', '消息中心使用統計'),
  ('details_general_service_invocations', '服務調用明細');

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
  ('stats_emc_usage', 'usageAmount', 'decimal', 'N', 'Y', '20', 'N', 'N', 6),
  ('details_general_service_invocations', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('details_general_service_invocations', 'sysId', 'varchar', 'N', 'Y', '128', 'N', 'N', 2),
  ('details_general_service_invocations', 'eventSource', 'varchar', 'N', 'Y', '128', 'N', 'N', 3),
  ('details_general_service_invocations', 'method', 'varchar', 'N', 'Y', '16', 'N', 'N', 4),
  ('details_general_service_invocations', 'requestUrl', 'varchar', 'N', 'Y', '1024', 'N', 'N', 5),
  ('details_general_service_invocations', 'invokeTime', 'datetime', 'N', 'Y', NULL, 'N', 'N', 6);
