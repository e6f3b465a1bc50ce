-- Usage details and stats of the built-in indicators 51-emc-email and 51-emc-sms (area prod; another
-- area's tables take the suffix _<area>). Details: one row a message sent (collected or synced),
-- grouped by type and callTenantId; stats: the calculator's rows, one per app, day (yyyyMMdd),
-- type and caller tenant, usageAmount the count of details. The DAO inserts only the columns
-- described in dw_rdbms_fields (load sql/dw_rdbms.sql first).
-- details_general_service_invocations: one row a service call, by the calling app (sysId) to an app
-- (eventSource) on a day (usageDate yyyyMMdd), read by the service invocation statistics and the
-- indicators 11-event-log, 11-1-middleware and 11-2-kmo (stats: per app, day and sourceAppId);
-- their areas prod, test and paas. example_usage_details: the example resource provider's details
-- (IUsageDetailsQueryService, IUsagePreCalculatorService), one row an upload of fileSize bytes.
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
  usageDate VARCHAR(8) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS stats_general_service_invocations (
  tenantId VARCHAR(64) NULL,
  appId VARCHAR(128) NULL,
  usageDate VARCHAR(8) NULL,
  sourceAppId VARCHAR(128) NULL,
  usageAmount DECIMAL(20,6) NULL
);

CREATE TABLE IF NOT EXISTS details_general_service_invocations_test LIKE details_general_service_invocations;
CREATE TABLE IF NOT EXISTS stats_general_service_invocations_test LIKE stats_general_service_invocations;
CREATE TABLE IF NOT EXISTS details_general_service_invocations_paas LIKE details_general_service_invocations;
CREATE TABLE IF NOT EXISTS stats_general_service_invocations_paas LIKE stats_general_service_invocations;

CREATE TABLE IF NOT EXISTS example_usage_details (
  appId VARCHAR(64) NULL,
  callerAppId VARCHAR(64) NULL,
  tenantId VARCHAR(64) NULL,
  fileSize BIGINT NULL,
  uploadTime DATETIME NULL
);

DELETE FROM dw_rdbms_fields WHERE TABLE_NAME IN ('details_emc_usage', 'stats_emc_usage', 'example_usage_details')
  OR TABLE_NAME LIKE 'details_general_service_invocations%' OR TABLE_NAME LIKE 'stats_general_service_invocations%';
DELETE FROM dw_rdbms_tables WHERE table_name IN ('details_emc_usage', 'stats_emc_usage', 'example_usage_details')
  OR table_name LIKE 'details_general_service_invocations%' OR table_name LIKE 'stats_general_service_invocations%';

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES
  ('details_emc_usage', '消息中心使用明細'),
  ('stats_emc_usage', '消息中心使用統計'),
  ('details_general_service_invocations', '服務調用明細'),
  ('stats_general_service_invocations', '服務調用統計'),
  ('example_usage_details', '資源使用明細範例');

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
  ('details_general_service_invocations', 'invokeTime', 'datetime', 'N', 'Y', NULL, 'N', 'N', 6),
  ('details_general_service_invocations', 'usageDate', 'varchar', 'N', 'Y', '8', 'N', 'N', 7),
  ('stats_general_service_invocations', 'tenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 1),
  ('stats_general_service_invocations', 'appId', 'varchar', 'N', 'Y', '128', 'N', 'N', 2),
  ('stats_general_service_invocations', 'usageDate', 'varchar', 'N', 'Y', '8', 'N', 'N', 3),
  ('stats_general_service_invocations', 'sourceAppId', 'varchar', 'N', 'Y', '128', 'N', 'N', 4),
  ('stats_general_service_invocations', 'usageAmount', 'decimal', 'N', 'Y', '20', 'N', 'N', 5),
  ('example_usage_details', 'appId', 'varchar', 'N', 'Y', '64', 'N', 'N', 1),
  ('example_usage_details', 'callerAppId', 'varchar', 'N', 'Y', '64', 'N', 'N', 2),
  ('example_usage_details', 'tenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 3),
  ('example_usage_details', 'fileSize', 'bigint', 'N', 'Y', NULL, 'N', 'N', 4),
  ('example_usage_details', 'uploadTime', 'datetime', 'N', 'Y', NULL, 'N', 'N', 5);

-- the test and paas areas' tables: the metadata of the prod ones under their names
INSERT INTO dw_rdbms_tables (table_name, table_display_name)
  SELECT CONCAT(table_name, a.suffix), table_display_name FROM dw_rdbms_tables
  JOIN (SELECT '_test' suffix UNION ALL SELECT '_paas') a
  WHERE table_name IN ('details_general_service_invocations', 'stats_general_service_invocations');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ)
  SELECT CONCAT(TABLE_NAME, a.suffix), FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ FROM dw_rdbms_fields
  JOIN (SELECT '_test' suffix UNION ALL SELECT '_paas') a
  WHERE TABLE_NAME IN ('details_general_service_invocations', 'stats_general_service_invocations');
