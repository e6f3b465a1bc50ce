-- Cost accounting of the statistics center (IOMCostAccountingService, IOMISVCostManagementService,
-- IOMExternalISVQuotaService, IOMExternalISVAccountBalanceService, IUpdateTenantBalanceJob): an
-- ISV's year-month account (master, status 0 not settled, 1 settled, 2 frozen), its priced
-- indicators per cloud and area (cloud details, copied from crusc_isv_cost_management) and the
-- settled usage of each tenant and app (usage details); virtually priced usage; the external ISVs'
-- quotas and monthly account balances. The DAO writes these tables through their metadata in
-- dw_rdbms_* (load sql/dw_rdbms.sql first); a settlement inserts the master before its cloud details,
-- which take its generated id as parentId (the relation below).
CREATE TABLE IF NOT EXISTS crusc_cost_accounting_master (
  id BIGINT NOT NULL AUTO_INCREMENT,
  isv VARCHAR(64) NOT NULL,
  year INT NOT NULL,
  month INT NOT NULL,
  status TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_cost_accounting_cloud_details (
  id BIGINT NOT NULL AUTO_INCREMENT,
  parentId BIGINT NULL,
  isv VARCHAR(64) NULL,
  year INT NULL,
  month INT NULL,
  indicatorId VARCHAR(64) NOT NULL,
  cloud VARCHAR(16) NOT NULL,
  area VARCHAR(16) NOT NULL,
  chargeUnit VARCHAR(32) NULL,
  unitCost DECIMAL(20,6) NULL,
  unitSell DECIMAL(20,6) NULL,
  usageAmountUnit VARCHAR(32) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_cost_accounting_usage_details (
  id BIGINT NOT NULL AUTO_INCREMENT,
  masterId BIGINT NULL,
  parentId BIGINT NULL,
  tenantId VARCHAR(64) NULL,
  appId VARCHAR(128) NULL,
  resourceOwnerAppId VARCHAR(128) NULL,
  usageAmount DECIMAL(24,6) NULL,
  usageAmountUnit VARCHAR(32) NULL,
  chargeUnit VARCHAR(32) NULL,
  unitCost DECIMAL(20,6) NULL,
  cost DECIMAL(20,2) NULL,
  modifyReason VARCHAR(512) NULL,
  modifyUser VARCHAR(64) NULL,
  modifyUserName VARCHAR(128) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_cost_accounting_virtually_usage_details (
  id BIGINT NOT NULL AUTO_INCREMENT,
  year INT NOT NULL,
  month INT NOT NULL,
  isv VARCHAR(64) NULL,
  tenantId VARCHAR(64) NULL,
  tenantName VARCHAR(128) NULL,
  appId VARCHAR(128) NULL,
  sourceAppId VARCHAR(128) NULL,
  indicatorId VARCHAR(64) NULL,
  cloud VARCHAR(16) NULL,
  area VARCHAR(16) NULL,
  chargeUnit VARCHAR(32) NULL,
  usageAmountUnit VARCHAR(32) NULL,
  usageAmount DECIMAL(24,6) NULL,
  cost DECIMAL(20,2) NULL,
  status TINYINT NULL,
  modifyReason VARCHAR(512) NULL,
  createUser VARCHAR(64) NULL,
  createUserName VARCHAR(128) NULL,
  createTime DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  modifyUser VARCHAR(64) NULL,
  modifyUserName VARCHAR(128) NULL,
  modifyTime DATETIME NULL ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_isv_cost_management (
  id BIGINT NOT NULL AUTO_INCREMENT,
  isv VARCHAR(64) NOT NULL,
  year INT NOT NULL,
  month INT NOT NULL,
  indicatorId VARCHAR(64) NOT NULL,
  cloud VARCHAR(16) NOT NULL,
  area VARCHAR(16) NOT NULL,
  chargeUnit VARCHAR(32) NULL,
  unitCost DECIMAL(20,6) NULL,
  unitSell DECIMAL(20,6) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_isv_cloud_resources_cost (
  id BIGINT NOT NULL AUTO_INCREMENT,
  isv VARCHAR(64) NOT NULL,
  year INT NOT NULL,
  month INT NOT NULL,
  cost DECIMAL(20,2) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_om_external_isv_quota (
  id BIGINT NOT NULL AUTO_INCREMENT,
  isv VARCHAR(64) NOT NULL,
  quota DECIMAL(20,2) NOT NULL,
  createUser VARCHAR(64) NULL,
  createUserName VARCHAR(128) NULL,
  createTime DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  modifyUser VARCHAR(64) NULL,
  modifyUserName VARCHAR(128) NULL,
  modifyTime DATETIME NULL ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_om_external_isv_account_balance (
  id BIGINT NOT NULL AUTO_INCREMENT,
  isv VARCHAR(64) NOT NULL,
  year INT NOT NULL,
  month INT NOT NULL,
  cost DECIMAL(20,2) NOT NULL DEFAULT 0,
  usageAmount DECIMAL(20,2) NOT NULL DEFAULT 0,
  testAmount DECIMAL(20,2) NOT NULL DEFAULT 0,
  otherAmount DECIMAL(20,2) NOT NULL DEFAULT 0,
  alarmFlag VARCHAR(16) NULL,
  createUser VARCHAR(64) NULL,
  createUserName VARCHAR(128) NULL,
  createTime DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
  modifyUser VARCHAR(64) NULL,
  modifyUserName VARCHAR(128) NULL,
  modifyTime DATETIME NULL ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

DELETE FROM dw_rdbms_fields WHERE TABLE_NAME IN ('crusc_cost_accounting_master', 'crusc_cost_accounting_cloud_details', 'crusc_cost_accounting_usage_details',
  'crusc_cost_accounting_virtually_usage_details', 'crusc_isv_cost_management', 'crusc_isv_cloud_resources_cost',
  'crusc_om_external_isv_quota', 'crusc_om_external_isv_account_balance');
DELETE FROM dw_rdbms_tables WHERE table_name IN ('crusc_cost_accounting_master', 'crusc_cost_accounting_cloud_details', 'crusc_cost_accounting_usage_details',
  'crusc_cost_accounting_virtually_usage_details', 'crusc_isv_cost_management', 'crusc_isv_cloud_resources_cost',
  'crusc_om_external_isv_quota', 'crusc_om_external_isv_account_balance');
DELETE FROM dw_rdbms_relations WHERE PRIMARY_TABLE_NO = 'crusc_cost_accounting_master';

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES
  ('crusc_cost_accounting_master', '成本結算'),
  ('crusc_cost_accounting_cloud_details', '成本結算雲與區域指標'),
  ('crusc_cost_accounting_usage_details', '成本結算用量明細'),
  ('crusc_cost_accounting_virtually_usage_details', '虛擬指標費用明細'),
  ('crusc_isv_cost_management', 'ISV成本管理'),
  ('crusc_isv_cloud_resources_cost', 'ISV雲資源成本'),
  ('crusc_om_external_isv_quota', '外部ISV額度'),
  ('crusc_om_external_isv_account_balance', '外部ISV賬戶餘額');

INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('crusc_cost_accounting_master', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_cost_accounting_master', 'isv', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_cost_accounting_master', 'year', 'int', 'N', 'N', NULL, 'N', 'N', 3),
  ('crusc_cost_accounting_master', 'month', 'int', 'N', 'N', NULL, 'N', 'N', 4),
  ('crusc_cost_accounting_master', 'status', 'tinyint', 'N', 'N', NULL, 'N', 'N', 5),
  ('crusc_cost_accounting_cloud_details', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_cost_accounting_cloud_details', 'parentId', 'bigint', 'N', 'Y', NULL, 'N', 'N', 2),
  ('crusc_cost_accounting_cloud_details', 'isv', 'varchar', 'N', 'Y', '64', 'N', 'N', 3),
  ('crusc_cost_accounting_cloud_details', 'year', 'int', 'N', 'Y', NULL, 'N', 'N', 4),
  ('crusc_cost_accounting_cloud_details', 'month', 'int', 'N', 'Y', NULL, 'N', 'N', 5),
  ('crusc_cost_accounting_cloud_details', 'indicatorId', 'varchar', 'N', 'N', '64', 'N', 'N', 6),
  ('crusc_cost_accounting_cloud_details', 'cloud', 'varchar', 'N', 'N', '16', 'N', 'N', 7),
  ('crusc_cost_accounting_cloud_details', 'area', 'varchar', 'N', 'N', '16', 'N', 'N', 8),
  ('crusc_cost_accounting_cloud_details', 'chargeUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 9),
  ('crusc_cost_accounting_cloud_details', 'unitCost', 'decimal', 'N', 'Y', '20', 'N', 'N', 10),
  ('crusc_cost_accounting_cloud_details', 'unitSell', 'decimal', 'N', 'Y', '20', 'N', 'N', 11),
  ('crusc_cost_accounting_cloud_details', 'usageAmountUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 12),
  ('crusc_cost_accounting_usage_details', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_cost_accounting_usage_details', 'masterId', 'bigint', 'N', 'Y', NULL, 'N', 'N', 2),
  ('crusc_cost_accounting_usage_details', 'parentId', 'bigint', 'N', 'Y', NULL, 'N', 'N', 3),
  ('crusc_cost_accounting_usage_details', 'tenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 4),
  ('crusc_cost_accounting_usage_details', 'appId', 'varchar', 'N', 'Y', '128', 'N', 'N', 5),
  ('crusc_cost_accounting_usage_details', 'resourceOwnerAppId', 'varchar', 'N', 'Y', '128', 'N', 'N', 6),
  ('crusc_cost_accounting_usage_details', 'usageAmount', 'decimal', 'N', 'Y', '24', 'N', 'N', 7),
  ('crusc_cost_accounting_usage_details', 'usageAmountUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 8),
  ('crusc_cost_accounting_usage_details', 'chargeUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 9),
  ('crusc_cost_accounting_usage_details', 'unitCost', 'decimal', 'N', 'Y', '20', 'N', 'N', 10),
  ('crusc_cost_accounting_usage_details', 'cost', 'decimal', 'N', 'Y', '20', 'N', 'N', 11),
  ('crusc_cost_accounting_usage_details', 'modifyReason', 'varchar', 'N', 'Y', '512', 'N', 'N', 12),
  ('crusc_cost_accounting_usage_details', 'modifyUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 13),
  ('crusc_cost_accounting_usage_details', 'modifyUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 14),
  ('crusc_cost_accounting_virtually_usage_details', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_cost_accounting_virtually_usage_details', 'year', 'int', 'N', 'N', NULL, 'N', 'N', 2),
  ('crusc_cost_accounting_virtually_usage_details', 'month', 'int', 'N', 'N', NULL, 'N', 'N', 3),
  ('crusc_cost_accounting_virtually_usage_details', 'isv', 'varchar', 'N', 'Y', '64', 'N', 'N', 4),
  ('crusc_cost_accounting_virtually_usage_details', 'tenantId', 'varchar', 'N', 'Y', '64', 'N', 'N', 5),
  ('crusc_cost_accounting_virtually_usage_details', 'tenantName', 'varchar', 'N', 'Y', '128', 'N', 'N', 6),
  ('crusc_cost_accounting_virtually_usage_details', 'appId', 'varchar', 'N', 'Y', '128', 'N', 'N', 7),
  ('crusc_cost_accounting_virtually_usage_details', 'sourceAppId', 'varchar', 'N', 'Y', '128', 'N', 'N', 8),
  ('crusc_cost_accounting_virtually_usage_details', 'indicatorId', 'varchar', 'N', 'Y', '64', 'N', 'N', 9),
  ('crusc_cost_accounting_virtually_usage_details', 'cloud', 'varchar', 'N', 'Y', '16', 'N', 'N', 10),
  ('crusc_cost_accounting_virtually_usage_details', 'area', 'varchar', 'N', 'Y', '16', 'N', 'N', 11),
  ('crusc_cost_accounting_virtually_usage_details', 'chargeUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 12),
  ('crusc_cost_accounting_virtually_usage_details', 'usageAmountUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 13),
  ('crusc_cost_accounting_virtually_usage_details', 'usageAmount', 'decimal', 'N', 'Y', '24', 'N', 'N', 14),
  ('crusc_cost_accounting_virtually_usage_details', 'cost', 'decimal', 'N', 'Y', '20', 'N', 'N', 15),
  ('crusc_cost_accounting_virtually_usage_details', 'status', 'tinyint', 'N', 'Y', NULL, 'N', 'N', 16),
  ('crusc_cost_accounting_virtually_usage_details', 'modifyReason', 'varchar', 'N', 'Y', '512', 'N', 'N', 17),
  ('crusc_cost_accounting_virtually_usage_details', 'createUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 18),
  ('crusc_cost_accounting_virtually_usage_details', 'createUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 19),
  ('crusc_cost_accounting_virtually_usage_details', 'modifyUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 20),
  ('crusc_cost_accounting_virtually_usage_details', 'modifyUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 21),
  ('crusc_isv_cost_management', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_isv_cost_management', 'isv', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_isv_cost_management', 'year', 'int', 'N', 'N', NULL, 'N', 'N', 3),
  ('crusc_isv_cost_management', 'month', 'int', 'N', 'N', NULL, 'N', 'N', 4),
  ('crusc_isv_cost_management', 'indicatorId', 'varchar', 'N', 'N', '64', 'N', 'N', 5),
  ('crusc_isv_cost_management', 'cloud', 'varchar', 'N', 'N', '16', 'N', 'N', 6),
  ('crusc_isv_cost_management', 'area', 'varchar', 'N', 'N', '16', 'N', 'N', 7),
  ('crusc_isv_cost_management', 'chargeUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 8),
  ('crusc_isv_cost_management', 'unitCost', 'decimal', 'N', 'Y', '20', 'N', 'N', 9),
  ('crusc_isv_cost_management', 'unitSell', 'decimal', 'N', 'Y', '20', 'N', 'N', 10),
  ('crusc_isv_cloud_resources_cost', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_isv_cloud_resources_cost', 'isv', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_isv_cloud_resources_cost', 'year', 'int', 'N', 'N', NULL, 'N', 'N', 3),
  ('crusc_isv_cloud_resources_cost', 'month', 'int', 'N', 'N', NULL, 'N', 'N', 4),
  ('crusc_isv_cloud_resources_cost', 'cost', 'decimal', 'N', 'Y', '20', 'N', 'N', 5),
  ('crusc_om_external_isv_quota', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_om_external_isv_quota', 'isv', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_om_external_isv_quota', 'quota', 'decimal', 'N', 'N', '20', 'N', 'N', 3),
  ('crusc_om_external_isv_quota', 'createUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 4),
  ('crusc_om_external_isv_quota', 'createUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 5),
  ('crusc_om_external_isv_quota', 'modifyUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 6),
  ('crusc_om_external_isv_quota', 'modifyUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 7),
  ('crusc_om_external_isv_account_balance', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_om_external_isv_account_balance', 'isv', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_om_external_isv_account_balance', 'year', 'int', 'N', 'N', NULL, 'N', 'N', 3),
  ('crusc_om_external_isv_account_balance', 'month', 'int', 'N', 'N', NULL, 'N', 'N', 4),
  ('crusc_om_external_isv_account_balance', 'cost', 'decimal', 'N', 'N', '20', 'N', 'N', 5),
  ('crusc_om_external_isv_account_balance', 'usageAmount', 'decimal', 'N', 'N', '20', 'N', 'N', 6),
  ('crusc_om_external_isv_account_balance', 'testAmount', 'decimal', 'N', 'N', '20', 'N', 'N', 7),
  ('crusc_om_external_isv_account_balance', 'otherAmount', 'decimal', 'N', 'N', '20', 'N', 'N', 8),
  ('crusc_om_external_isv_account_balance', 'alarmFlag', 'varchar', 'N', 'Y', '16', 'N', 'N', 9),
  ('crusc_om_external_isv_account_balance', 'createUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 10),
  ('crusc_om_external_isv_account_balance', 'createUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 11),
  ('crusc_om_external_isv_account_balance', 'modifyUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 12),
  ('crusc_om_external_isv_account_balance', 'modifyUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 13);

INSERT INTO dw_rdbms_relations (PRIMARY_TABLE_NO, REFERENCE_TABLE_NO, Type, PRIMARY_TABLE_PK, REFERENCE_TABLE_PK) VALUES
  ('crusc_cost_accounting_master', 'crusc_cost_accounting_cloud_details', 'OneToMany', 'id', 'parentId');
