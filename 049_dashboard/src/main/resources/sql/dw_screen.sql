-- Dashboard screens (049 ScreenService): a screen, its units (components), the default-screen mark
-- and the pre-set screen. The DAO writes them from data sets, so their rows in dw_rdbms_* (sql/dw_rdbms.sql)
-- follow: fields, and the screen's cascades to its units and its default mark (by screen_id).
CREATE TABLE IF NOT EXISTS dw_screen (
  screen_id VARCHAR(64) NOT NULL,
  screen_name VARCHAR(255) NULL,
  screen_type VARCHAR(32) NULL,
  app_id VARCHAR(64) NULL,
  modify_date DATETIME NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (screen_id)
);

CREATE TABLE IF NOT EXISTS dw_screen_unit (
  unit_id BIGINT NOT NULL AUTO_INCREMENT,
  screen_id VARCHAR(64) NOT NULL,
  unit_name VARCHAR(255) NULL,
  which_screen VARCHAR(64) NULL,
  file_name VARCHAR(255) NULL,
  chain_id VARCHAR(64) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (unit_id)
);

CREATE TABLE IF NOT EXISTS dw_screen_extra (
  screen_id VARCHAR(64) NOT NULL,
  screen_default CHAR(1) NOT NULL DEFAULT 'Y',
  tenantsid BIGINT NULL,
  PRIMARY KEY (screen_id)
);

CREATE TABLE IF NOT EXISTS dw_screen_preset (
  screen_id VARCHAR(64) NOT NULL,
  app_id VARCHAR(64) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (screen_id)
);

DELETE FROM dw_rdbms_tables WHERE table_name IN ('dw_screen', 'dw_screen_unit', 'dw_screen_extra', 'dw_screen_preset');
DELETE FROM dw_rdbms_fields WHERE TABLE_NAME IN ('dw_screen', 'dw_screen_unit', 'dw_screen_extra', 'dw_screen_preset');
DELETE FROM dw_rdbms_relations WHERE PRIMARY_TABLE_NO = 'dw_screen';

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES
  ('dw_screen', 'screen'), ('dw_screen_unit', 'screen unit'), ('dw_screen_extra', 'default screen'), ('dw_screen_preset', 'pre-set screen');

INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_AUTO_INCREMENT, DEFAULT_VALUE, SEQ) VALUES
  ('dw_screen', 'screen_id', 'varchar', 'Y', 'N', '64', 'N', NULL, 1),
  ('dw_screen', 'screen_name', 'varchar', 'N', 'Y', '255', 'N', NULL, 2),
  ('dw_screen', 'screen_type', 'varchar', 'N', 'Y', '32', 'N', NULL, 3),
  ('dw_screen', 'app_id', 'varchar', 'N', 'Y', '64', 'N', NULL, 4),
  ('dw_screen', 'modify_date', 'datetime', 'N', 'Y', NULL, 'N', NULL, 5),
  ('dw_screen', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', NULL, 6),
  ('dw_screen_unit', 'unit_id', 'bigint', 'Y', 'N', NULL, 'Y', NULL, 1),
  ('dw_screen_unit', 'screen_id', 'varchar', 'N', 'N', '64', 'N', NULL, 2),
  ('dw_screen_unit', 'unit_name', 'varchar', 'N', 'Y', '255', 'N', NULL, 3),
  ('dw_screen_unit', 'which_screen', 'varchar', 'N', 'Y', '64', 'N', NULL, 4),
  ('dw_screen_unit', 'file_name', 'varchar', 'N', 'Y', '255', 'N', NULL, 5),
  ('dw_screen_unit', 'chain_id', 'varchar', 'N', 'Y', '64', 'N', NULL, 6),
  ('dw_screen_unit', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', NULL, 7),
  ('dw_screen_extra', 'screen_id', 'varchar', 'Y', 'N', '64', 'N', NULL, 1),
  ('dw_screen_extra', 'screen_default', 'char', 'N', 'N', '1', 'N', 'Y', 2),
  ('dw_screen_extra', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', NULL, 3),
  ('dw_screen_preset', 'screen_id', 'varchar', 'Y', 'N', '64', 'N', NULL, 1),
  ('dw_screen_preset', 'app_id', 'varchar', 'N', 'Y', '64', 'N', NULL, 2),
  ('dw_screen_preset', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', NULL, 3);

INSERT INTO dw_rdbms_relations (PRIMARY_TABLE_NO, REFERENCE_TABLE_NO, Type, PRIMARY_TABLE_PK, REFERENCE_TABLE_PK) VALUES
  ('dw_screen', 'dw_screen_unit', 'OneToMany', 'screen_id', 'screen_id'),
  ('dw_screen', 'dw_screen_extra', 'OneToOne', 'screen_id', 'screen_id');
