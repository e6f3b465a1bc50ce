/*
 * Routes each connection request to a tenant's data source. determineCurrentLookupKey asks the
 * DWAbstractTenantDataSource for the current data source name, and AbstractRoutingDataSource looks
 * that name up among the targets built by setMultipleDataSources. The targets are the raw
 * DataSources behind the tenant source's QueryRunners, wrapped as Seata proxies when that is
 * enabled.
 */
package com.drarenor.app.dao.datasource;

import com.drarenor.app.dao.datasource.utils.DWTenantDataSourceUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DWTenantRoutingDataSource extends AbstractRoutingDataSource {
	
	private static Log _log = LogFactory.getLog(DWTenantRoutingDataSource.class);

	private static String _CLASSTAG = "[DWTenantRoutingDataSource] ";
	
	private DWAbstractTenantDataSource multipleDataSources;
	@Override
	protected Object determineCurrentLookupKey() {

		// The name must match a key registered in setMultipleDataSources; a null name makes
		// AbstractRoutingDataSource use the default target.
		String dsName = multipleDataSources.getDSNameFromRepository();
		_log.debug( _CLASSTAG+"determineCurrentLookupKey dsName="+dsName);
		return dsName;
	}
	
	public DWAbstractTenantDataSource getMultipleDataSources() {
		return multipleDataSources;
	}

	public void setMultipleDataSources(DWAbstractTenantDataSource multipleDataSources) {
		this.multipleDataSources = multipleDataSources;
		// 取出 TransactionAwareDataSourceProxy 的目标 DataSource 作为路由目标
      	Map<Object,Object> dataSources =  new HashMap<Object, Object>();
        if( multipleDataSources != null ){
        	@SuppressWarnings("unchecked")
        	Map<String,Object> localDataSources = (Map<String,Object>) multipleDataSources.getDataSources();
        	// Each value must be a QueryRunner over a TransactionAwareDataSourceProxy, the
        	// layering that DWTenantDataSourceByFile.initialize creates; any other value fails
        	// with ClassCastException.
        	for (String key : localDataSources.keySet()) {
        	    Object value = localDataSources.get(key);
        	    QueryRunner queryRunner = (QueryRunner) value;
    			TransactionAwareDataSourceProxy dsProxy = (TransactionAwareDataSourceProxy) queryRunner.getDataSource();
    			DataSource target = dsProxy.getTargetDataSource();
    			dataSources.put(key, DWTenantDataSourceUtils.newDataSourceProxyInstance(target));        	    
        	}
        	// Replaces the whole target map. AbstractRoutingDataSource resolves targets in
        	// afterPropertiesSet, so this setter has to run before that.
        	super.setTargetDataSources(dataSources);
        }else{
            _log.warn("multipleDataSources is null");
        }
	}

	@Override
	public void setDefaultTargetDataSource(Object defaultTargetDataSource) {
		// Only DataSource instances get the optional Seata wrapping; other values, such as a bean
		// name string, pass through unchanged.
		if(defaultTargetDataSource instanceof DataSource) {
			defaultTargetDataSource = DWTenantDataSourceUtils.newDataSourceProxyInstance((DataSource)defaultTargetDataSource);
		}
		super.setDefaultTargetDataSource(defaultTargetDataSource);
	}

	
}
