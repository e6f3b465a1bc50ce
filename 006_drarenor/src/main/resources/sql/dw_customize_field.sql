-- Custom fields of business tables per tenant, read by CustomizeFieldUtil (column cust_field).
CREATE TABLE IF NOT EXISTS dw_customize_field (
  config_id VARCHAR(64) NOT NULL,
  table_name VARCHAR(128) NOT NULL,
  field_id VARCHAR(128) NOT NULL,
  field_label VARCHAR(255) NULL,
  field_type VARCHAR(32) NULL,
  field_config TEXT NULL,
  tenantsid BIGINT NOT NULL,
  PRIMARY KEY (config_id)
);
