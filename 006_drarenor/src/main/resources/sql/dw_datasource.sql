-- Tenant data sources read by DWTenantDataSource: the pools (dw_datasource_config) and the pool of
-- each tenant (dw_datasource_tenant). connectionproperties: "name=value;..." pool settings;
-- dstype: DataSource class, blank for org.apache.commons.dbcp2.DWBasicDataSource.
CREATE TABLE IF NOT EXISTS dw_datasource_config (
  dsname VARCHAR(64) NOT NULL,
  dsurl VARCHAR(512) NOT NULL,
  dsclassname VARCHAR(255) NOT NULL,
  username VARCHAR(128) NOT NULL,
  password VARCHAR(255) NOT NULL,
  connectionproperties VARCHAR(1024) NULL,
  dstype VARCHAR(255) NULL,
  PRIMARY KEY (dsname)
);

-- tenantsid is unsigned: the data source looks tenants up by BigInteger
CREATE TABLE IF NOT EXISTS dw_datasource_tenant (
  tenantsid BIGINT UNSIGNED NOT NULL,
  dsname VARCHAR(64) NOT NULL,
  PRIMARY KEY (tenantsid)
);
