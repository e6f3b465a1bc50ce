/*
 * Runs the whole registration when constructed: it reads the app id, loads the DOClever API list,
 * and sends each API's metadata JSON to the metadata cache updater. When no nacos server address
 * is configured, that cache update is the only work done. Otherwise it builds nacos naming clients
 * and deletes every service in the app-id group. It then creates one nacos service per API and
 * updates the metadata cache in the same pass. A failed delete aborts construction with a
 * DWException, while a failed cache update or service creation is only logged.
 */
package com.drarenor.app.registry.configuration;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingMaintainService;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.registry.DOCleverDataSource;
import com.drarenor.app.registry.MetadataCacheUpdater;
import com.drarenor.app.registry.data.MCAPIInfoDTO;
import com.drarenor.app.registry.utils.NamingServiceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Reads the app id and the DOClever API list, then pushes every API's metadata to the metadata
 * cache while being constructed, and registers every API in nacos when its server address is set.
 */
public class DWServiceAutoRegistration {
    /**
     * Static logger shared by all instances; used for progress and for failures that do not abort
     * construction.
     */
    private static Log log = LogFactory.getLog(DWServiceAutoRegistration.class);

    /**
     * Stays null when the nacos address is blank; NamingServiceUtils also returns null when client
     * creation fails.
     */
    private NamingMaintainService namingMaintainService;
    private NamingService namingService;
    private DOCleverDataSource docleverDataSource;
    private MetadataCacheUpdater metadataCacheUpdater;
    /**
     * Used as the nacos group name, both when listing and deleting old services and when creating
     * new ones.
     */
    private String appId;

    /**
     * All registration work happens here, so creating an instance has network side effects and can
     * throw DWException.
     */
    public DWServiceAutoRegistration() throws DWException {
        this.init();
    }

    private void init() throws DWException {
        // Read first because removeAllServices and register both scope their nacos calls to this
        // group.
        this.appId = DWApplicationConfigUtils.getProperty("appId");
        docleverDataSource = new DOCleverDataSource();
        // create a new MetadataCacheupdater
        this.metadataCacheUpdater = new MetadataCacheUpdater();
        String nacosServerAddress = DWApplicationConfigUtils.getProperty("service.registry.nacos.serverAddress");
        // A blank address, including null or whitespace, skips nacos entirely; only the metadata
        // cache is updated, and the method returns early.
        if (StringUtils.isBlank(nacosServerAddress)) {
            // update Metadata info
            int updatedRecords = updateMetadataCache();
            log.info("Metadata Cache is updated, " + updatedRecords + " services are updated.");
            return;
        }
        // register every API in nacos, which updates its metadata cache too
        this.namingService = NamingServiceUtils.createNamingService(nacosServerAddress);
        this.namingMaintainService = NamingServiceUtils.createNamingMaintainService(nacosServerAddress);
        try {
            // Deleting first means a service in this group whose API is no longer in the API map
            // does not survive the re-registration.
            removeAllServices();
        } catch (NacosException e) {
            throw new DWException("nacos registry, remove services failed", e);
        }
        register();
    }

    /**
     * Returns the number of map entries processed, not the number of successes, because
     * updateMetadata only logs failures; with 3 APIs of which 1 fails, the result is still 3.
     */
    private int updateMetadataCache() {
        int result = 0;
        for(Map.Entry<String, MCAPIInfoDTO> entry : docleverDataSource.getApiNameMap()
                .entrySet()) {
            MCAPIInfoDTO dto = entry.getValue();
            String apiMetadata = docleverDataSource.getAPIItems(dto.getApiName());
            log.info(apiMetadata);
            updateMetadata(apiMetadata); 
            result++;
        }
        return result;
    }

    private void removeAllServices () throws NacosException {
        // Page 1 with a page size of Integer.MAX_VALUE asks for every service name of the group in
        // a single page.
        List<String> serviceNames = this.namingService.getServicesOfServer(1, Integer.MAX_VALUE, this.appId).getData();
        for (String serviceName : serviceNames) {
            this.namingMaintainService.deleteService(serviceName, this.appId);
        }
    }

    private void register() {
        for(Map.Entry<String, MCAPIInfoDTO> entry : docleverDataSource.getApiNameMap()
                .entrySet()) {
            //每个 remote service 都以 api_name 为服务名称注册到 nacos
            MCAPIInfoDTO dto = entry.getValue();
            Service service = new Service();
            service.setName(dto.getApiName());

            //以appid作为 group name
            service.setGroupName(this.appId);

            // A protect threshold of 0 is set explicitly for every created service.
            service.setProtectThreshold(0.0F);

            Map<String, String> metadata = new HashMap<>();
            String apiMetadata = docleverDataSource.getAPIItems(dto.getApiName());
            // The cache update runs before the service is created, so the cache is updated even if
            // createService later fails.
            updateMetadata(apiMetadata); 
            // The full API JSON string is stored under the key "metadataCache" in the service
            // metadata.
            metadata.put("metadataCache", apiMetadata);
            service.setMetadata(metadata);
            createService(service);
        }
    }

    /**
     * Expects the updater's result to be JSON with execution.code and the API JSON to carry
     * api_name; org.json throws JSONException when either is missing, and that exception is not
     * caught here.
     */
    private void updateMetadata(String apiMetadata) {
        String result = this.metadataCacheUpdater.updateAPIMetadata(apiMetadata);

        JSONObject resultJSON = new JSONObject(result);
        
        String code = resultJSON.getJSONObject("execution")
                                .getString("code");

        JSONObject apiMetadataJSON = new JSONObject(apiMetadata);
        
        // Only the code "000" counts as success; any other code logs the code and
        // execution.description.
        if (StringUtils.equals(code, "000")) {
            log.info("API: " + apiMetadataJSON.getString("api_name") + ", updated metadata cache successfully");
        } else {
            log.error("API: " + apiMetadataJSON.getString("api_name") + ", failed to update metadata cache");
            log.error("Fail code:" + code  + ", the fail reason: " + resultJSON.getJSONObject("execution")
                                                                               .getString("description"));
        }
    }

    /**
     * Catches every exception so that one failed service does not stop register's loop over the
     * remaining APIs.
     */
    private void createService(Service service) {
        try {
            this.namingMaintainService.createService(service, new NoneSelector());
            log.info("nacos service, " + service.getName() + " register finished");
        } catch (Exception ex) {
            log.error("nacos registry," + service.getName() + " register failed...,", ex);
        }
    }
}
