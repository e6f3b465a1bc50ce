/*
 * Refreshes the tenant data sources of loaded modules when a data-source event arrives. doInvoke
 * casts the parameters and resolves the module names, expanding "*" and dropping the multi-tenant
 * system modules. For each module, it re-initializes the module's DWAbstractTenantDataSource and
 * hands it to that module's DWTenantRoutingDataSource. Each module's outcome goes into a map keyed
 * by module name, which is returned inside a DWDataSourceEventResult.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.dao.datasource.DWAbstractTenantDataSource;
import com.drarenor.app.dao.datasource.DWDataSourceConstants;
import com.drarenor.app.dao.datasource.DWTenantRoutingDataSource;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceGroupInfoProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * @description: 資料源事件實作類別 </br>
 *      針對已載入模組，重新初始化 DWAbstractTenantDataSource
 *      並設定到 DWTenantRoutingDataSource
 * </br>
 * Loading this class (a scanned configuration) registers an instance with DWDataSourceEventConfig.
 */
@Configuration
public class DWDataSourceEventImpl implements DWDataSourceEvent{


    private final static Log log = LogFactory.getLog(DWDataSourceEventImpl.class);

    private final static String CLASS_TAG = "[DWDataSourceEventImpl] ";


    /**
     * These keys, under a module's "data" map, name the class of each bean that was found, or hold
     * null when the bean is missing.
     */
    private final static String KEY_DATA_SOURCE_NAME = "DWAbstractTenantDataSource";
    private final static String KEY_ROUTING_DATA_SOURCE_NAME = "AbstractRoutingDataSource";

    static {
        DWDataSourceEventConfig.register(new DWDataSourceEventImpl());
    }


    /**
     * 執行事件動作
     * @param gatewayParameters
     * @return
     * @throws Exception
     */
    @Override
    public DWDataSourceEventResult doInvoke(DWDefaultParameters gatewayParameters) throws Exception {
        return this.invokeDataSourceUpdate(gatewayParameters);
    }


    /**
     * 註冊模組執行事件動作
     * @param gatewayParameters 參數
     * @return
     * @throws Exception
     */
    private DWDataSourceEventResult invokeDataSourceUpdate(DWDefaultParameters gatewayParameters) throws Exception{
        String resultMsg = "";
        log.debug(CLASS_TAG+"update starting...");
        // gatewayParameters must be a DWDataSourceEventParameters whose data is the list of module
        // names; any other type makes this cast throw.
        DWDataSourceEventParameters dwParameters = (DWDataSourceEventParameters)gatewayParameters;
        List<String> moduleNames = dwParameters.getData();
        Map<String,Object> data = updateTenantDataSource(filterLoadedModules(moduleNames));
        log.debug(CLASS_TAG+"update finished");
        // The result is always marked successful with an empty message, so a module's failure
        // shows only in its own entry in data.
        return new DWDataSourceEventResult(this,true, resultMsg, data);
    }


    /**
     * 更新租戶資料源
     * @param moduleNames 要更新的模組名稱
     * @return
     * @throws Exception
     */
    public Map<String,Object> updateTenantDataSource(List<String> moduleNames) throws Exception{
        // The root context supplies the DWServiceGroupInfoProvider, while each module's own
        // context supplies its data source beans.
        DWServiceGroupInfoProvider groupInfoProvider = SpringContextUtils.getContext().getBean(DWServiceGroupInfoProvider.class);
        Map<String,Object> result = new HashMap<>();
        log.debug(CLASS_TAG+"need to update "+moduleNames.size()+" module(s)");
        for (String moduleName : moduleNames) {
            log.debug(CLASS_TAG+moduleName+" processing...");
            Map<String,Object> moduleResult = new HashMap<>();
            boolean moduleUpdateSuccess = true;
            if (groupInfoProvider.isLoaded(moduleName)) {
                Map<String,Object> updateResult = new HashMap<>();
                ApplicationContext moduleSpringContext = groupInfoProvider.getSpringContext(moduleName);
                // getIfAvailable returns null instead of throwing when a bean is absent, so a
                // missing bean is reported and the loop goes on.
                DWAbstractTenantDataSource tenantDSBean = moduleSpringContext.getBeanProvider(DWAbstractTenantDataSource.class).getIfAvailable();
                DWTenantRoutingDataSource routingDSBean = moduleSpringContext.getBeanProvider(DWTenantRoutingDataSource.class).getIfAvailable();
                if (tenantDSBean != null && routingDSBean != null) {

                    // The tenant data source is initialized before routing receives it, so routing
                    // gets the refreshed sources.
                    tenantDSBean.initialize(moduleName);
                    routingDSBean.setMultipleDataSources(tenantDSBean);
                    updateResult.put(KEY_DATA_SOURCE_NAME,tenantDSBean.getClass().getName());
                    updateResult.put(KEY_ROUTING_DATA_SOURCE_NAME,routingDSBean.getClass().getName());

                }else {
                    // For example, a module with only a routing bean gets success false, the
                    // message, a null DWAbstractTenantDataSource entry and the routing bean's
                    // class name.
                    moduleUpdateSuccess = false;
                    updateResult.put("message","required bean(s) is not existed");
                    String beanName = null;
                    if (tenantDSBean != null){
                        beanName = tenantDSBean.getClass().getName();
                    }
                    updateResult.put(KEY_DATA_SOURCE_NAME,beanName);

                    beanName = null;
                    if (routingDSBean != null){
                        beanName = routingDSBean.getClass().getName();
                    }
                    updateResult.put(KEY_ROUTING_DATA_SOURCE_NAME,beanName);

                }
                moduleResult.put("data",updateResult);
                moduleResult.put("success",moduleUpdateSuccess);
                result.put(moduleName,moduleResult);
            }else {
                // 未註冊之模組跳過
                String message = "[DWDataSourceEventImpl] "+moduleName +" can not find key in SpringContexts, maybe not loaded yet";
                moduleResult.put("message",message);
                // Modules that are not loaded keep success true; only the message sets them apart.
                moduleResult.put("success",moduleUpdateSuccess);
                result.put(moduleName,moduleResult);
                log.warn(message);
            }
        }

        return result;
    }

    /**
     * 過濾已註冊模組並排除多租戶系統模組
     * @param requestModules 要更新的模組名稱列表
     * @return
     */
    private List<String> filterLoadedModules(List<String> requestModules){

        // A null list throws NullPointerException here.
        Objects.requireNonNull(requestModules);

        List<String> moduleNames;

        // A list holding only "*" stands for every loaded module, and those names are copied into
        // a new list.
        if (requestModules.size() == 1 && "*".equals(requestModules.get(0))) {
            DWServiceGroupInfoProvider groupInfoProvider = SpringContextUtils.getContext().getBean(DWServiceGroupInfoProvider.class);
            Set<String> loadedModules = groupInfoProvider.getNames();
            moduleNames = loadedModules.stream().collect(Collectors.toList());
        }else{
            moduleNames = requestModules;
        }

        // removeAll changes the list in place, which is the list passed in when "*" was not given,
        // so that list must be modifiable.
        moduleNames.removeAll(DWDataSourceConstants.KEY_MULTIPLE_SYS_MODULES);
        return moduleNames;
    }
}
