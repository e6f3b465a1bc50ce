-- The DAP schedule tables (dw_schedule*) and their metadata rows for the DAO (dw_rdbms_tables,
-- dw_rdbms_fields; load 059's sql/dw_rdbms.sql first). Quartz's own tables: sql/dw_schedule_quartz.sql.
-- tenantsid is the tenant column (setting tenantColumnname); the DAO fills and filters it.

CREATE TABLE IF NOT EXISTS dw_schedule (
  schedule_id VARCHAR(100) NOT NULL,
  schedule_name VARCHAR(255) NULL,
  job_name VARCHAR(255) NULL,
  schedule_type VARCHAR(8) NULL,
  enable_status VARCHAR(1) NULL,
  description VARCHAR(512) NULL,
  effective_time DATETIME NULL,
  expire_time DATETIME NULL,
  max_runtime VARCHAR(16) NULL,
  schedule_param TEXT NULL,
  program_code VARCHAR(100) NULL,
  module_name VARCHAR(100) NULL,
  recent_status VARCHAR(32) NULL,
  last_success_time DATETIME NULL,
  last_period_time BIGINT NULL,
  next_execute_time DATETIME NULL,
  is_hot TINYINT(1) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (schedule_id)
);

CREATE TABLE IF NOT EXISTS dw_schedule_time (
  schedule_id VARCHAR(100) NOT NULL,
  month VARCHAR(64) NULL,
  week_of_month VARCHAR(64) NULL,
  week VARCHAR(64) NULL,
  day_of_month VARCHAR(128) NULL,
  assign_time VARCHAR(32) NULL,
  time VARCHAR(32) NULL,
  time1 VARCHAR(64) NULL,
  time2 VARCHAR(64) NULL,
  time3 VARCHAR(64) NULL,
  holiday VARCHAR(255) NULL,
  is_allow_concurrent VARCHAR(1) NULL,
  day_radio VARCHAR(16) NULL,
  month_radio VARCHAR(16) NULL,
  time_radio VARCHAR(16) NULL,
  week_radio VARCHAR(16) NULL,
  frequency INT NULL,
  repeat_count INT NULL,
  repeat_type INT NULL,
  start_time DATETIME NULL,
  end_time DATETIME NULL,
  minutely INT NULL,
  hourly INT NULL,
  daily INT NULL,
  byday VARCHAR(64) NULL,
  weekly INT NULL,
  monthly INT NULL,
  bymonthday VARCHAR(128) NULL,
  byweeklyday VARCHAR(64) NULL,
  retry_after_misfire_sec INT NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (schedule_id)
);

CREATE TABLE IF NOT EXISTS dw_schedule_time_rrule (
  schedule_id VARCHAR(100) NOT NULL,
  r_rule VARCHAR(512) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (schedule_id)
);

CREATE TABLE IF NOT EXISTS dw_schedule_exec_userid (
  schedule_id VARCHAR(100) NOT NULL,
  exec_userid VARCHAR(100) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (schedule_id)
);

CREATE TABLE IF NOT EXISTS dw_schedule_contact (
  id INT NOT NULL AUTO_INCREMENT,
  schedule_id VARCHAR(100) NULL,
  receiver_name VARCHAR(255) NULL,
  receiver_email VARCHAR(255) NULL,
  mail_type VARCHAR(1) NULL,
  mail_subject VARCHAR(255) NULL,
  mail_content TEXT NULL,
  send_condition VARCHAR(32) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS dw_schedule_record (
  execute_id VARCHAR(150) NOT NULL,
  schedule_id VARCHAR(100) NULL,
  schedule_name VARCHAR(255) NULL,
  schedule_type VARCHAR(8) NULL,
  program_code VARCHAR(100) NULL,
  job_name VARCHAR(255) NULL,
  execute_status VARCHAR(32) NULL,
  execute_state VARCHAR(32) NULL,
  start_time DATETIME NULL,
  end_time DATETIME NULL,
  schedule_param TEXT NULL,
  message TEXT NULL,
  message_detail MEDIUMTEXT NULL,
  is_misfire VARCHAR(1) NULL,
  executor VARCHAR(255) NULL,
  rerun_execute_id VARCHAR(150) NULL,
  rerun_execute_status VARCHAR(32) NULL,
  tenantsid BIGINT NULL,
  PRIMARY KEY (execute_id)
);

DELETE FROM dw_rdbms_fields WHERE TABLE_NAME IN ('dw_schedule', 'dw_schedule_time', 'dw_schedule_time_rrule', 'dw_schedule_exec_userid', 'dw_schedule_contact', 'dw_schedule_record');
DELETE FROM dw_rdbms_tables WHERE table_name IN ('dw_schedule', 'dw_schedule_time', 'dw_schedule_time_rrule', 'dw_schedule_exec_userid', 'dw_schedule_contact', 'dw_schedule_record');

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES ('dw_schedule', '排程');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('dw_schedule', 'schedule_id', 'varchar', 'Y', 'N', '100', 'N', 'N', 1),
  ('dw_schedule', 'schedule_name', 'varchar', 'N', 'Y', '255', 'N', 'N', 2),
  ('dw_schedule', 'job_name', 'varchar', 'N', 'Y', '255', 'N', 'N', 3),
  ('dw_schedule', 'schedule_type', 'varchar', 'N', 'Y', '8', 'N', 'N', 4),
  ('dw_schedule', 'enable_status', 'varchar', 'N', 'Y', '1', 'N', 'N', 5),
  ('dw_schedule', 'description', 'varchar', 'N', 'Y', '512', 'N', 'N', 6),
  ('dw_schedule', 'effective_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 7),
  ('dw_schedule', 'expire_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 8),
  ('dw_schedule', 'max_runtime', 'varchar', 'N', 'Y', '16', 'N', 'N', 9),
  ('dw_schedule', 'schedule_param', 'text', 'N', 'Y', NULL, 'N', 'N', 10),
  ('dw_schedule', 'program_code', 'varchar', 'N', 'Y', '100', 'N', 'N', 11),
  ('dw_schedule', 'module_name', 'varchar', 'N', 'Y', '100', 'N', 'N', 18),
  ('dw_schedule', 'recent_status', 'varchar', 'N', 'Y', '32', 'N', 'N', 12),
  ('dw_schedule', 'last_success_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 13),
  ('dw_schedule', 'last_period_time', 'bigint', 'N', 'Y', NULL, 'N', 'N', 14),
  ('dw_schedule', 'next_execute_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 15),
  ('dw_schedule', 'is_hot', 'tinyint', 'N', 'Y', '1', 'N', 'N', 16),
  ('dw_schedule', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', 'N', 17);

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES ('dw_schedule_time', '排程時間');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('dw_schedule_time', 'schedule_id', 'varchar', 'Y', 'N', '100', 'N', 'N', 1),
  ('dw_schedule_time', 'month', 'varchar', 'N', 'Y', '64', 'N', 'N', 2),
  ('dw_schedule_time', 'week_of_month', 'varchar', 'N', 'Y', '64', 'N', 'N', 3),
  ('dw_schedule_time', 'week', 'varchar', 'N', 'Y', '64', 'N', 'N', 4),
  ('dw_schedule_time', 'day_of_month', 'varchar', 'N', 'Y', '128', 'N', 'N', 5),
  ('dw_schedule_time', 'assign_time', 'varchar', 'N', 'Y', '32', 'N', 'N', 6),
  ('dw_schedule_time', 'time', 'varchar', 'N', 'Y', '32', 'N', 'N', 7),
  ('dw_schedule_time', 'time1', 'varchar', 'N', 'Y', '64', 'N', 'N', 8),
  ('dw_schedule_time', 'time2', 'varchar', 'N', 'Y', '64', 'N', 'N', 9),
  ('dw_schedule_time', 'time3', 'varchar', 'N', 'Y', '64', 'N', 'N', 10),
  ('dw_schedule_time', 'holiday', 'varchar', 'N', 'Y', '255', 'N', 'N', 11),
  ('dw_schedule_time', 'is_allow_concurrent', 'varchar', 'N', 'Y', '1', 'N', 'N', 12),
  ('dw_schedule_time', 'day_radio', 'varchar', 'N', 'Y', '16', 'N', 'N', 13),
  ('dw_schedule_time', 'month_radio', 'varchar', 'N', 'Y', '16', 'N', 'N', 14),
  ('dw_schedule_time', 'time_radio', 'varchar', 'N', 'Y', '16', 'N', 'N', 15),
  ('dw_schedule_time', 'week_radio', 'varchar', 'N', 'Y', '16', 'N', 'N', 16),
  ('dw_schedule_time', 'frequency', 'int', 'N', 'Y', NULL, 'N', 'N', 17),
  ('dw_schedule_time', 'repeat_count', 'int', 'N', 'Y', NULL, 'N', 'N', 18),
  ('dw_schedule_time', 'repeat_type', 'int', 'N', 'Y', NULL, 'N', 'N', 19),
  ('dw_schedule_time', 'start_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 20),
  ('dw_schedule_time', 'end_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 21),
  ('dw_schedule_time', 'minutely', 'int', 'N', 'Y', NULL, 'N', 'N', 22),
  ('dw_schedule_time', 'hourly', 'int', 'N', 'Y', NULL, 'N', 'N', 23),
  ('dw_schedule_time', 'daily', 'int', 'N', 'Y', NULL, 'N', 'N', 24),
  ('dw_schedule_time', 'byday', 'varchar', 'N', 'Y', '64', 'N', 'N', 25),
  ('dw_schedule_time', 'weekly', 'int', 'N', 'Y', NULL, 'N', 'N', 26),
  ('dw_schedule_time', 'monthly', 'int', 'N', 'Y', NULL, 'N', 'N', 27),
  ('dw_schedule_time', 'bymonthday', 'varchar', 'N', 'Y', '128', 'N', 'N', 28),
  ('dw_schedule_time', 'byweeklyday', 'varchar', 'N', 'Y', '64', 'N', 'N', 29),
  ('dw_schedule_time', 'retry_after_misfire_sec', 'int', 'N', 'Y', NULL, 'N', 'N', 30),
  ('dw_schedule_time', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', 'N', 31);

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES ('dw_schedule_time_rrule', '排程重複規則');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('dw_schedule_time_rrule', 'schedule_id', 'varchar', 'Y', 'N', '100', 'N', 'N', 1),
  ('dw_schedule_time_rrule', 'r_rule', 'varchar', 'N', 'Y', '512', 'N', 'N', 2),
  ('dw_schedule_time_rrule', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', 'N', 3);

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES ('dw_schedule_exec_userid', '排程執行者');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('dw_schedule_exec_userid', 'schedule_id', 'varchar', 'Y', 'N', '100', 'N', 'N', 1),
  ('dw_schedule_exec_userid', 'exec_userid', 'varchar', 'N', 'Y', '100', 'N', 'N', 2),
  ('dw_schedule_exec_userid', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', 'N', 3);

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES ('dw_schedule_contact', '排程聯絡人');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('dw_schedule_contact', 'id', 'int', 'Y', 'N', NULL, 'N', 'Y', 1),
  ('dw_schedule_contact', 'schedule_id', 'varchar', 'N', 'Y', '100', 'N', 'N', 2),
  ('dw_schedule_contact', 'receiver_name', 'varchar', 'N', 'Y', '255', 'N', 'N', 3),
  ('dw_schedule_contact', 'receiver_email', 'varchar', 'N', 'Y', '255', 'N', 'N', 4),
  ('dw_schedule_contact', 'mail_type', 'varchar', 'N', 'Y', '1', 'N', 'N', 5),
  ('dw_schedule_contact', 'mail_subject', 'varchar', 'N', 'Y', '255', 'N', 'N', 6),
  ('dw_schedule_contact', 'mail_content', 'text', 'N', 'Y', NULL, 'N', 'N', 7),
  ('dw_schedule_contact', 'send_condition', 'varchar', 'N', 'Y', '32', 'N', 'N', 8),
  ('dw_schedule_contact', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', 'N', 9);

INSERT INTO dw_rdbms_tables (table_name, table_display_name) VALUES ('dw_schedule_record', '排程執行記錄');
INSERT INTO dw_rdbms_fields (TABLE_NAME, FIELD_NAME, FIELD_TYPE, IS_KEY, NULLABLE, SIZE, IS_VERSION, IS_AUTO_INCREMENT, SEQ) VALUES
  ('dw_schedule_record', 'execute_id', 'varchar', 'Y', 'N', '150', 'N', 'N', 1),
  ('dw_schedule_record', 'schedule_id', 'varchar', 'N', 'Y', '100', 'N', 'N', 2),
  ('dw_schedule_record', 'schedule_name', 'varchar', 'N', 'Y', '255', 'N', 'N', 3),
  ('dw_schedule_record', 'schedule_type', 'varchar', 'N', 'Y', '8', 'N', 'N', 4),
  ('dw_schedule_record', 'program_code', 'varchar', 'N', 'Y', '100', 'N', 'N', 5),
  ('dw_schedule_record', 'job_name', 'varchar', 'N', 'Y', '255', 'N', 'N', 6),
  ('dw_schedule_record', 'execute_status', 'varchar', 'N', 'Y', '32', 'N', 'N', 7),
  ('dw_schedule_record', 'execute_state', 'varchar', 'N', 'Y', '32', 'N', 'N', 8),
  ('dw_schedule_record', 'start_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 9),
  ('dw_schedule_record', 'end_time', 'datetime', 'N', 'Y', NULL, 'N', 'N', 10),
  ('dw_schedule_record', 'schedule_param', 'text', 'N', 'Y', NULL, 'N', 'N', 11),
  ('dw_schedule_record', 'message', 'text', 'N', 'Y', NULL, 'N', 'N', 12),
  ('dw_schedule_record', 'message_detail', 'mediumtext', 'N', 'Y', NULL, 'N', 'N', 13),
  ('dw_schedule_record', 'is_misfire', 'varchar', 'N', 'Y', '1', 'N', 'N', 14),
  ('dw_schedule_record', 'executor', 'varchar', 'N', 'Y', '255', 'N', 'N', 15),
  ('dw_schedule_record', 'rerun_execute_id', 'varchar', 'N', 'Y', '150', 'N', 'N', 16),
  ('dw_schedule_record', 'rerun_execute_status', 'varchar', 'N', 'Y', '32', 'N', 'N', 17),
  ('dw_schedule_record', 'tenantsid', 'bigint', 'N', 'Y', NULL, 'N', 'N', 18);
