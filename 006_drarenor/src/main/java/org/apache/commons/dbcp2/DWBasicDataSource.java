package org.apache.commons.dbcp2;

/**
 * The connection pool of a tenant data source (dw_datasource_config rows, datasource-config.yaml
 * entries whose dstype is blank): a dbcp2 BasicDataSource, whose pool settings are set from the
 * entry's connection properties by their setter names.
 */
public class DWBasicDataSource extends BasicDataSource {
}
