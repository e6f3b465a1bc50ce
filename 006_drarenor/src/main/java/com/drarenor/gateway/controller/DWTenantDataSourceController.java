/*
 * Exposes a POST endpoint that triggers a data-source update for this application. The appId
 * property is injected through a setter and passed to UpdateDataSource.execute, and the response
 * from execute is returned unchanged.
 */
package com.drarenor.gateway.controller;

import com.obnenia.component.dao.api.UpdateDataSource;
import com.drarenor.gateway.event.DWDataSourceEventConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DWTenantDataSourceController {
    private static final String KEY_APP_ID = "appId";
    private String appId;

    @Autowired
    private UpdateDataSource updateDataSource;

    @Value("${appId}")
    public void setAppId(String appId) { //NOSONAR
        this.appId = appId;
    }

    @PostMapping(DWDataSourceEventConfig.PATH_TENANT_DATASOURCE_UPDATE)
    public Object updateDataSource() throws Exception {
        // The request carries no input; the configured appId is the only argument.
        ResponseEntity<Object> responseEntity = updateDataSource.execute(appId);
        return responseEntity;
    }
}
