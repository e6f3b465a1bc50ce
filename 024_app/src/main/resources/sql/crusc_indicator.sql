-- Usage indicators kept in the database (DBUsageIndicatorLoader, IOMUsageIndicatorService): the
-- indicator, its clouds and areas, where its details and stats are and how they are collected.
-- The DAO reads an indicator with its child rows through the relations in dw_rdbms_relations
-- (load sql/dw_rdbms.sql first). Flags are BOOLEAN (TINYINT(1)).
CREATE TABLE IF NOT EXISTS crusc_indicator_info (
  id VARCHAR(64) NOT NULL,
  name VARCHAR(128) NOT NULL,
  seq INT NULL,
  type INT NULL,
  unit VARCHAR(32) NULL,
  alarmPercentage INT NULL,
  alarmEmailRecipientsTo VARCHAR(1024) NULL,
  defaultCalculateHour INT NULL,
  defaultCalculateMinute INT NULL,
  defaultCollectMinute INT NULL,
  visible BOOLEAN NOT NULL DEFAULT 1,
  parent VARCHAR(64) NULL,
  owner VARCHAR(64) NULL,
  virtually BOOLEAN NOT NULL DEFAULT 0,
  costDetailUrl VARCHAR(512) NULL,
  createUser VARCHAR(64) NULL,
  createUserName VARCHAR(128) NULL,
  createTime DATETIME NULL,
  modifyUser VARCHAR(64) NULL,
  modifyUserName VARCHAR(128) NULL,
  modifyTime DATETIME NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_indicator_support_areas (
  id BIGINT NOT NULL AUTO_INCREMENT,
  indicatorId VARCHAR(64) NOT NULL,
  cloud VARCHAR(16) NOT NULL,
  area VARCHAR(16) NOT NULL,
  calculateHour INT NULL,
  calculateMinute INT NULL,
  collectMinute INT NULL,
  chargeUnit VARCHAR(32) NULL,
  unitCost DECIMAL(20,6) NULL,
  sellingPrice DECIMAL(20,6) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_indicator_ds_details_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  indicatorId VARCHAR(64) NOT NULL,
  tableName VARCHAR(128) NOT NULL,
  consumerTenantIdColumnName VARCHAR(64) NULL,
  isConsumerTenantIdNullable BOOLEAN NOT NULL DEFAULT 0,
  consumerAppIdColumnName VARCHAR(64) NULL,
  isConsumerAppIdNullable BOOLEAN NOT NULL DEFAULT 0,
  usageAmountColumnName VARCHAR(64) NULL,
  isUsageAmountPerRow BOOLEAN NOT NULL DEFAULT 0,
  usageDateTimeColumnName VARCHAR(64) NOT NULL,
  hasUsageDateColumn BOOLEAN NOT NULL DEFAULT 0,
  daoClassName VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_indicator_ds_details_group_columns (
  id BIGINT NOT NULL AUTO_INCREMENT,
  detailsId BIGINT NOT NULL,
  name VARCHAR(64) NOT NULL,
  statsTableColumnName VARCHAR(64) NULL,
  functionFormat VARCHAR(255) NULL,
  isResourceOwnerColumn BOOLEAN NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_indicator_ds_stats_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  indicatorId VARCHAR(64) NOT NULL,
  tableName VARCHAR(128) NOT NULL,
  daoClassName VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_indicator_ds_stats_category_columns (
  id BIGINT NOT NULL AUTO_INCREMENT,
  statsId BIGINT NOT NULL,
  name VARCHAR(64) NOT NULL,
  valueSet VARCHAR(1024) NOT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS crusc_indicator_ds_collection_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  indicatorId VARCHAR(64) NOT NULL,
  detailsQueryUrlConfigKey VARCHAR(255) NULL,
  detailsCollectorClassName VARCHAR(255) NULL,
  requestBaseSupplierClass VARCHAR(255) NULL,
  responseDataWrapperClass VARCHAR(255) NULL,
  PRIMARY KEY (id)
);

DELETE FROM dw_rdbms_fields WHERE TABLE_NAME LIKE 'crusc\_indicator\_%';
DELETE FROM dw_rdbms_tables WHERE table_name LIKE 'crusc\_indicator\_%';
DELETE FROM dw_rdbms_relations WHERE PRIMARY_TABLE_NO LIKE 'crusc\_indicator\_%';

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES
  ('crusc_indicator_info', '使用量指標'),
  ('crusc_indicator_support_areas', '指標支援雲與區域'),
  ('crusc_indicator_ds_details_info', '指標明細表'),
  ('crusc_indicator_ds_details_group_columns', '指標明細分組欄位'),
  ('crusc_indicator_ds_stats_info', '指標統計表'),
  ('crusc_indicator_ds_stats_category_columns', '指標統計分類欄位'),
  ('crusc_indicator_ds_collection_info', '指標收集資訊');

INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('crusc_indicator_info', 'id', 'varchar', 'Y', 'N', '64', 'N', 'N', 1),
  ('crusc_indicator_info', 'name', 'varchar', 'N', 'N', '128', 'N', 'N', 2),
  ('crusc_indicator_info', 'seq', 'int', 'N', 'Y', NULL, 'N', 'N', 3),
  ('crusc_indicator_info', 'type', 'int', 'N', 'Y', NULL, 'N', 'N', 4),
  ('crusc_indicator_info', 'unit', 'varchar', 'N', 'Y', '32', 'N', 'N', 5),
  ('crusc_indicator_info', 'alarmPercentage', 'int', 'N', 'Y', NULL, 'N', 'N', 6),
  ('crusc_indicator_info', 'alarmEmailRecipientsTo', 'varchar', 'N', 'Y', '1024', 'N', 'N', 7),
  ('crusc_indicator_info', 'defaultCalculateHour', 'int', 'N', 'Y', NULL, 'N', 'N', 8),
  ('crusc_indicator_info', 'defaultCalculateMinute', 'int', 'N', 'Y', NULL, 'N', 'N', 9),
  ('crusc_indicator_info', 'defaultCollectMinute', 'int', 'N', 'Y', NULL, 'N', 'N', 10),
  ('crusc_indicator_info', 'visible', 'tinyint', 'N', 'N', '1', 'N', 'N', 11),
  ('crusc_indicator_info', 'parent', 'varchar', 'N', 'Y', '64', 'N', 'N', 12),
  ('crusc_indicator_info', 'owner', 'varchar', 'N', 'Y', '64', 'N', 'N', 13),
  ('crusc_indicator_info', 'virtually', 'tinyint', 'N', 'N', '1', 'N', 'N', 14),
  ('crusc_indicator_info', 'costDetailUrl', 'varchar', 'N', 'Y', '512', 'N', 'N', 15),
  ('crusc_indicator_info', 'createUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 16),
  ('crusc_indicator_info', 'createUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 17),
  ('crusc_indicator_info', 'createTime', 'datetime', 'N', 'Y', NULL, 'N', 'N', 18),
  ('crusc_indicator_info', 'modifyUser', 'varchar', 'N', 'Y', '64', 'N', 'N', 19),
  ('crusc_indicator_info', 'modifyUserName', 'varchar', 'N', 'Y', '128', 'N', 'N', 20),
  ('crusc_indicator_info', 'modifyTime', 'datetime', 'N', 'Y', NULL, 'N', 'N', 21),
  ('crusc_indicator_support_areas', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_indicator_support_areas', 'indicatorId', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_indicator_support_areas', 'cloud', 'varchar', 'N', 'N', '16', 'N', 'N', 3),
  ('crusc_indicator_support_areas', 'area', 'varchar', 'N', 'N', '16', 'N', 'N', 4),
  ('crusc_indicator_support_areas', 'calculateHour', 'int', 'N', 'Y', NULL, 'N', 'N', 5),
  ('crusc_indicator_support_areas', 'calculateMinute', 'int', 'N', 'Y', NULL, 'N', 'N', 6),
  ('crusc_indicator_support_areas', 'collectMinute', 'int', 'N', 'Y', NULL, 'N', 'N', 7),
  ('crusc_indicator_support_areas', 'chargeUnit', 'varchar', 'N', 'Y', '32', 'N', 'N', 8),
  ('crusc_indicator_support_areas', 'unitCost', 'decimal', 'N', 'Y', '20', 'N', 'N', 9),
  ('crusc_indicator_support_areas', 'sellingPrice', 'decimal', 'N', 'Y', '20', 'N', 'N', 10),
  ('crusc_indicator_ds_details_info', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_indicator_ds_details_info', 'indicatorId', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_indicator_ds_details_info', 'tableName', 'varchar', 'N', 'N', '128', 'N', 'N', 3),
  ('crusc_indicator_ds_details_info', 'consumerTenantIdColumnName', 'varchar', 'N', 'Y', '64', 'N', 'N', 4),
  ('crusc_indicator_ds_details_info', 'isConsumerTenantIdNullable', 'tinyint', 'N', 'N', '1', 'N', 'N', 5),
  ('crusc_indicator_ds_details_info', 'consumerAppIdColumnName', 'varchar', 'N', 'Y', '64', 'N', 'N', 6),
  ('crusc_indicator_ds_details_info', 'isConsumerAppIdNullable', 'tinyint', 'N', 'N', '1', 'N', 'N', 7),
  ('crusc_indicator_ds_details_info', 'usageAmountColumnName', 'varchar', 'N', 'Y', '64', 'N', 'N', 8),
  ('crusc_indicator_ds_details_info', 'isUsageAmountPerRow', 'tinyint', 'N', 'N', '1', 'N', 'N', 9),
  ('crusc_indicator_ds_details_info', 'usageDateTimeColumnName', 'varchar', 'N', 'N', '64', 'N', 'N', 10),
  ('crusc_indicator_ds_details_info', 'hasUsageDateColumn', 'tinyint', 'N', 'N', '1', 'N', 'N', 11),
  ('crusc_indicator_ds_details_info', 'daoClassName', 'varchar', 'N', 'Y', '255', 'N', 'N', 12),
  ('crusc_indicator_ds_details_group_columns', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_indicator_ds_details_group_columns', 'detailsId', 'bigint', 'N', 'N', NULL, 'N', 'N', 2),
  ('crusc_indicator_ds_details_group_columns', 'name', 'varchar', 'N', 'N', '64', 'N', 'N', 3),
  ('crusc_indicator_ds_details_group_columns', 'statsTableColumnName', 'varchar', 'N', 'Y', '64', 'N', 'N', 4),
  ('crusc_indicator_ds_details_group_columns', 'functionFormat', 'varchar', 'N', 'Y', '255', 'N', 'N', 5),
  ('crusc_indicator_ds_details_group_columns', 'isResourceOwnerColumn', 'tinyint', 'N', 'N', '1', 'N', 'N', 6),
  ('crusc_indicator_ds_stats_info', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_indicator_ds_stats_info', 'indicatorId', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_indicator_ds_stats_info', 'tableName', 'varchar', 'N', 'N', '128', 'N', 'N', 3),
  ('crusc_indicator_ds_stats_info', 'daoClassName', 'varchar', 'N', 'Y', '255', 'N', 'N', 4),
  ('crusc_indicator_ds_stats_category_columns', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_indicator_ds_stats_category_columns', 'statsId', 'bigint', 'N', 'N', NULL, 'N', 'N', 2),
  ('crusc_indicator_ds_stats_category_columns', 'name', 'varchar', 'N', 'N', '64', 'N', 'N', 3),
  ('crusc_indicator_ds_stats_category_columns', 'valueSet', 'varchar', 'N', 'N', '1024', 'N', 'N', 4),
  ('crusc_indicator_ds_collection_info', 'id', 'bigint', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('crusc_indicator_ds_collection_info', 'indicatorId', 'varchar', 'N', 'N', '64', 'N', 'N', 2),
  ('crusc_indicator_ds_collection_info', 'detailsQueryUrlConfigKey', 'varchar', 'N', 'Y', '255', 'N', 'N', 3),
  ('crusc_indicator_ds_collection_info', 'detailsCollectorClassName', 'varchar', 'N', 'Y', '255', 'N', 'N', 4),
  ('crusc_indicator_ds_collection_info', 'requestBaseSupplierClass', 'varchar', 'N', 'Y', '255', 'N', 'N', 5),
  ('crusc_indicator_ds_collection_info', 'responseDataWrapperClass', 'varchar', 'N', 'Y', '255', 'N', 'N', 6);

INSERT INTO dw_rdbms_relations (PRIMARY_TABLE_NO, REFERENCE_TABLE_NO, Type, PRIMARY_TABLE_PK, REFERENCE_TABLE_PK) VALUES
  ('crusc_indicator_info', 'crusc_indicator_support_areas', 'OneToMany', 'id', 'indicatorId'),
  ('crusc_indicator_info', 'crusc_indicator_ds_details_info', 'OneToMany', 'id', 'indicatorId'),
  ('crusc_indicator_info', 'crusc_indicator_ds_stats_info', 'OneToMany', 'id', 'indicatorId'),
  ('crusc_indicator_info', 'crusc_indicator_ds_collection_info', 'OneToMany', 'id', 'indicatorId'),
  ('crusc_indicator_ds_details_info', 'crusc_indicator_ds_details_group_columns', 'OneToMany', 'id', 'detailsId'),
  ('crusc_indicator_ds_stats_info', 'crusc_indicator_ds_stats_category_columns', 'OneToMany', 'id', 'statsId');
