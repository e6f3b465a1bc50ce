/*
 * Spring calls this processor after each bean finishes initializing, and it attaches a tenant data
 * source to selected DAO beans. A bean is changed only if it is a DWDaoImpl and its bean name
 * appears in the configured DAO list. For such a bean it resolves the current module name, falling
 * back to "platform", and asks DWMutipleDataSourceUtil for a tenant data source. It initializes
 * that data source with the module name and then injects it into the DAO. The order property backs
 * Ordered so Spring can rank this processor among others, while sourceName and the two SQL strings
 * are only held for their getters.
 */
package com.drarenor.app.dao.datasource;

import com.drarenor.app.dao.DWDaoImpl;
import com.drarenor.app.dao.datasource.utils.DWMultipleDataSourcePropertiesUtil;
import com.drarenor.app.dao.datasource.utils.DWMutipleDataSourceUtil;
import com.drarenor.app.module.DWModuleClassLoader;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;

/**
 * 在Bean初始化结束后对DWDaoImpl进行后置处理<br>
 */
public class TenantDataSourceBeanPostProcessor implements BeanPostProcessor, Ordered {
	private static Log _log = LogFactory.getLog(TenantDataSourceBeanPostProcessor.class);
	private static String _CLASSTAG = "[TenantDataSourceBeanPostProcessor] ";

	private static String _PARAM_DAOLIST = "daoNamesMultipleDataSourceSupport";
	private String sourceName;
	private String datasourceConfigSql;
	private String datasourceTenantSql;
	private int order; // 执行顺序

	/**
	 * The module name is resolved here just for logging; each post-processed bean looks it up
	 * again rather than reusing this value.
	 */
	public TenantDataSourceBeanPostProcessor() {
		String currentModuleName = getModuleName();
		_log.info(_CLASSTAG + "instance created in " + currentModuleName);
	}

	/**
	 * 1.检查bean是否为DWDaoImpl类型
	 * 2.检查bean名字是否配置在daoNamesMultipleDataSourceSupport中
	 * 3.设置ITenantDataSource对象
	 */
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		// Beans that are not DWDaoImpl skip all logging and pass through untouched.
		if(bean instanceof DWDaoImpl) {
			_log.info(_CLASSTAG + "post-process for '" + beanName + "' starting...");
			List<String> daoList = DWMultipleDataSourcePropertiesUtil.getDaoBeanNamesList();

			// A null or empty list means no DAO receives a tenant data source, and every DAO bean
			// logs the "ignored" message instead.
			if(daoList != null && daoList.size() > 0) {
				_log.info(_CLASSTAG + "post-process for '"+ beanName +"' " + _PARAM_DAOLIST + " is " +daoList);

				// 如果配置的dao加入多租户功能，为spring bean重新set ITenantDataSource
				if(daoList.contains(beanName)){
					_log.debug(_CLASSTAG + "post-process for '" + beanName + "', matched");
					String moduleName = getModuleName();
					ITenantDataSource tenantDataSource = DWMutipleDataSourceUtil.getTenantDataSourceInstance(moduleName);
					// Null means no data source type is configured for the module, so the setter
					// is not called and the DAO keeps its existing state; initialize runs before
					// injection so the DAO only ever receives a prepared instance.
					if(tenantDataSource != null){
						tenantDataSource.initialize(moduleName);
						((DWDaoImpl)bean).setTenantDataSource(tenantDataSource);
					}
					// The logged flag is false both when no instance was created and when the
					// instance reports a single data source.
					_log.info(_CLASSTAG + "post-process for '" + beanName + "' " + (tenantDataSource != null && tenantDataSource.isMultipleDatasouce()) + "=tenant multiple datasource");
				}

			} else {
				_log.info(_CLASSTAG + "post-process for '"+ beanName +"' ignored, no dao list in config");
			}

			_log.info(_CLASSTAG + "post-process for '" + beanName + "' finished");
		}

		// The same object is always returned, so this processor never wraps or replaces a bean.
		return  bean;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * 获取构件运行Order值，实现Ordered接口
	 */
	@Override
	public int getOrder() {
		return order;
	}

	/**
	 * @param datasourceConfigSql the datasourceConfigSql to set
	 */
	public void setDatasourceConfigSql(String datasourceConfigSql) {
		this.datasourceConfigSql = datasourceConfigSql;
	}

	/**
	 * @return the datasourceConfigSql
	 */
	public String getDatasourceConfigSql() {
		return datasourceConfigSql;
	}

	/**
	 * @return the datasourceTenantSql
	 */
	public String getDatasourceTenantSql() {
		return datasourceTenantSql;
	}

	/**
	 * @param datasourceTenantSql the datasourceTenantSql to set
	 */
	public void setDatasourceTenantSql(String datasourceTenantSql) {
		this.datasourceTenantSql = datasourceTenantSql;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Null, empty or whitespace-only names all become "platform", which is then the key used both
	 * in logs and for the data source type lookup.
	 */
	private String getModuleName() {
		String currentModuleName = DWModuleClassLoader.getCurrentModuleName();
		if(StringUtils.isBlank(currentModuleName))
			currentModuleName = "platform";
		return currentModuleName;
	}

}
