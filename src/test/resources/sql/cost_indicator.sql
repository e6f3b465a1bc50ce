-- The log storage indicator (22-lmc-logs, counted in bytes) as the cost tests price it: in
-- aliyun/prod only, owned by the ISV "isv-cost", charged per byte at a unit cost of 0.5 and a
-- selling price of 2; its stats table holds the usage.
DELETE FROM crusc_indicator_info WHERE id IN ('cost-group', '22-lmc-logs');
DELETE FROM crusc_indicator_support_areas WHERE indicatorId = '22-lmc-logs';
DELETE FROM crusc_indicator_ds_details_info WHERE indicatorId = '22-lmc-logs';
DELETE FROM crusc_indicator_ds_stats_info WHERE indicatorId = '22-lmc-logs';
INSERT INTO crusc_indicator_info (id, name, seq, type, unit, parent, owner) VALUES
  ('cost-group', 'Storage', 1, 1, NULL, NULL, NULL),
  ('22-lmc-logs', 'Log storage', 150, 1, 'byte', 'cost-group', 'isv-cost');
INSERT INTO crusc_indicator_support_areas (indicatorId, cloud, area, chargeUnit, unitCost, sellingPrice) VALUES
  ('22-lmc-logs', 'aliyun', 'prod', 'byte', 0.5, 2);
INSERT INTO crusc_indicator_ds_details_info (indicatorId, tableName, consumerAppIdColumnName, usageAmountColumnName,
  usageDateTimeColumnName) VALUES ('22-lmc-logs', 'details_lmc_logs', 'appId', 'size', 'queryTime');
INSERT INTO crusc_indicator_ds_stats_info (indicatorId, tableName) VALUES ('22-lmc-logs', 'stats_lmc_logs');
CREATE TABLE IF NOT EXISTS details_lmc_logs (id BIGINT AUTO_INCREMENT PRIMARY KEY, appId VARCHAR(128), size BIGINT, queryTime DATETIME);
CREATE TABLE IF NOT EXISTS stats_lmc_logs (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantId VARCHAR(64), appId VARCHAR(128),
  usageAmount DECIMAL(24,6), usageDate DATE);
