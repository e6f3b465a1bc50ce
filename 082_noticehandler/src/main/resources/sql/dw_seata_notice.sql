-- Global transactions the Seata notice handler still has to report (notice_status 0) or has
-- reported (1) to the seata monitor.
CREATE TABLE IF NOT EXISTS `dw_seata_notice` (
  `app_id` VARCHAR(64) NOT NULL,
  `xid` VARCHAR(128) NOT NULL,
  `branch_type` VARCHAR(16) NULL,
  `begin_time` DATETIME NULL,
  `notice_status` INT NOT NULL DEFAULT 0,
  `retry_times` INT NOT NULL DEFAULT 0,
  `gmt_created` DATETIME NULL,
  `gmt_modified` DATETIME NULL,
  PRIMARY KEY (`app_id`, `xid`)
);
