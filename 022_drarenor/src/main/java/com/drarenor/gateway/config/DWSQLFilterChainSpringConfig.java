package com.drarenor.gateway.config;

import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.filter.DWProfileManagementFieldResolver;
import com.drarenor.app.dao.filter.DWSQLFilterChain;
import com.drarenor.app.dao.filter.DWSQLManagementFieldFilter;
import com.drarenor.app.dao.filter.DWSQLTenantIsolationFilter;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.filter.IDWSQLFilter;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.utils.DWTenantUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DWSQLFilterChainSpringConfig {

	public static String PROPERTY_KEY_DATA_PERMISSION_SQL_FILTER = "dataPermSqlFilter";

	public static String PROPERTY_KEY_TENANT_COLUMN_NAME = "tenantColumnname";

	/**
	 * get DWSQLFilterChain instance from spring container<br>
	 * <font color='red'><b><i>please use the method after spring container created</i></b>
	 * <font>
	 * 
	 * @return DWSQLFilterChain instance declared in spring config
	 * @throws RuntimeException throw when spring container has not created
	 */
	public static DWSQLFilterChain getFilterChain() throws RuntimeException {
		// Looks up the bean by the same name declared on getSQLFilterChain, so both names must
		// change together.
		return (DWSQLFilterChain) SpringContextUtils.getBean("dw-sqlFilterChain");
	}

	@Bean("dw-sqlFilterChain")
	public DWSQLFilterChain getSQLFilterChain() throws Exception {
		// the tenant column of the filters, from the setting tenantColumnname
		DWTenantUtils.setTenantColumnName(DWApplicationConfigUtils.getProperty(PROPERTY_KEY_TENANT_COLUMN_NAME, "tenantsid"));
		List<IDWSQLFilter> filters = this.getCustomFilters();
		// A non-null custom list, even one with no usable entries, replaces the whole default
		// chain, so tenant isolation is only added here when no custom list is configured.
		if (filters == null) {
			filters = new ArrayList<IDWSQLFilter>();
			if (DWSQLManagementFieldFilter.isEnabled()) {
				DWSQLManagementFieldFilter filter = DWSQLFilterChainSpringConfig.getDefaultMgmtFieldSQLFilter();
				filters.add(filter);
			}
			DWSQLTenantIsolationFilter filter = new DWSQLTenantIsolationFilter();
			filters.add(filter);

			// The data permission filter is optional and only added when its class name is
			// configured; it comes after tenant isolation.
			IDWSQLFilter dataPermSqlFilter = DWSQLFilterChainSpringConfig.getDataPermissionSQLFilter();
			if (dataPermSqlFilter != null) {
				filters.add(dataPermSqlFilter);
			}
		}

		DWSQLFilterChain chain = new DWSQLFilterChain(filters);

		return chain;
	}

	/**
	 * create a management field resolver<br>
	 * its class name will be read from application config file
	 * 
	 * @return return an IDWManagementFieldResolver
	 */
	private static IDWManagementFieldResolver getResolver() throws Exception {
		IDWManagementFieldResolver resolver = null;
		String mgmtFieldResolverClazz = DWApplicationConfigUtils.getProperty(
				DWSQLManagementFieldFilter.PROPERTY_KEY_MGMT_FIELD_RESOLVER,
				DWProfileManagementFieldResolver.class.getName());
		// Loaded through the application class loader so resolver classes from application jars
		// can be found; the class needs a public no-arg constructor.
		Class<?> resolverClass = DWApplicationClassLoader.getInstance().loadClass(mgmtFieldResolverClazz);
		resolver = (IDWManagementFieldResolver) resolverClass.newInstance();
		return resolver;
	}

	/**
	 * create a default DWSQLManagementFieldFilter with resolver
	 * 
	 * @return return a DWSQLManagementFieldFilter instance with resolver
	 */
	private static DWSQLManagementFieldFilter getDefaultMgmtFieldSQLFilter() throws Exception {
		IDWManagementFieldResolver resolver = DWSQLFilterChainSpringConfig.getResolver();
		DWSQLManagementFieldFilter filter = new DWSQLManagementFieldFilter(resolver);
		return filter;
	}

	private static IDWSQLFilter getDataPermissionSQLFilter() throws Exception {
		IDWSQLFilter result = null;
		String dataPermSqlFilterClassName = DWApplicationConfigUtils.getProperty(
				DWSQLFilterChainSpringConfig.PROPERTY_KEY_DATA_PERMISSION_SQL_FILTER, null);
		if (dataPermSqlFilterClassName != null) {
			Class<?> dataPermSqlFilterClass = DWApplicationClassLoader.getInstance()
					.loadClass(dataPermSqlFilterClassName);
			result = (IDWSQLFilter) dataPermSqlFilterClass.newInstance();
		}
		return result;
	}

	/**
	 * get custom filters from property dwsqlFilterChianCustom
	 * 
	 * @return a list of custom filters, return null while property is not exist or
	 *         not begin with 'true:'
	 */
	@SuppressWarnings("deprecation")
	private List<IDWSQLFilter> getCustomFilters() throws Exception {
		List<IDWSQLFilter> customFilters = null;
		// dwsqlFilterChianCustom=true:com.drarenor.app.dao.filter.DWSQLManagementFieldFilter,mine...
		String dwsqlFilterChianCustom = DWApplicationConfigUtils.getProperty("dwsqlFilterChianCustom");
		// The "true:" prefix is matched case-insensitively, so "TRUE:a.B" also switches to the
		// custom list; any other value, or a missing property, leaves the default chain in place.
		if (dwsqlFilterChianCustom != null && dwsqlFilterChianCustom.toLowerCase().startsWith("true:")) {

			customFilters = new ArrayList<IDWSQLFilter>();

			// must begin with true:
			String customFiltersString = dwsqlFilterChianCustom.substring("true:".length());
			// Entries are split on commas with no trimming, so "a.B, c.D" passes " c.D" with its
			// leading space to the class loader, and an empty suffix yields one empty class name.
			String[] parts = customFiltersString.split(",");
			for (String clazzString : parts) {
				// load the filter class by class name
				Class<?> clazz = DWApplicationClassLoader.getInstance().loadClass(clazzString);

				IDWSQLFilter instance = null;

				// if it's DWSQLManagementFieldFilter create and set resolver for it
				if (clazz == DWSQLManagementFieldFilter.class) {
					instance = DWSQLFilterChainSpringConfig.getDefaultMgmtFieldSQLFilter();
				} else { // if it's the one other than DWSQLManagementFieldFilter
					instance = (IDWSQLFilter) clazz.newInstance();
				}
				// List order is the order the filters are given to the chain, and duplicates are
				// kept as separate instances.
				customFilters.add(instance);
			}
		}
		return customFilters;
	}

}
