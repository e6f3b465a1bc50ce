/*
 * Sends a module service method call over HTTP to a SaaS endpoint chosen by the apName and returns
 * the response text. The base URL comes from dw-server.properties, and the module, service and
 * method path is appended to it.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.persistconn.DWResourcePojo;
import com.drarenor.app.persistconn.util.DapHttpRequestUtil;

import java.util.Map;
import java.util.Properties;

public class InvokeSaasService extends DWRpcClient{
    private String _apName;
    private String _moduleName;
    private String _serviceName;
    private String _methodName;
    private Map<String, Object> _parameters;

    public InvokeSaasService(DWResourcePojo pojo){
        this._apName = pojo.getApName();
        this._moduleName = pojo.getModuleName();
        this._serviceName = pojo.getServiceName();
        this._methodName = pojo.getMethodName();
        this._parameters = pojo.getParameters();
    }

    public String invoke() throws Exception {
        // The apName is split on dots: erp gives one part, crm.erp gives two, and a.b.c gives
        // three, which is rejected below. An empty apName still splits into one part.
        String[] apNames = _apName.split("\\.");        
        Properties properties = DWResourceUtils.getProperties("dw-server.properties");

        switch(apNames.length){
            case 1:
                // With a single part the apName itself is not used, and the fixed key
                // hybridCloud.url.saas.saas is read.
                String urlCase1 = properties.getProperty("hybridCloud.url.saas."+"saas");
                urlCase1 += "/restful/service/"+_moduleName+"/"+_serviceName+"/"+_methodName;
                String responseCase1 = new DapHttpRequestUtil().httpInvoke(urlCase1, urlCase1, _parameters);
                return responseCase1;
            case 2:
                // With two parts only the first part chooses the URL, so crm.erp reads
                // hybridCloud.url.saas.crm.
                String urlCase2 = properties.getProperty("hybridCloud.url.saas."+apNames[0]);
                urlCase2 += "/restful/service/"+_moduleName+"/"+_serviceName+"/"+_methodName;
                String responseCase2 = new DapHttpRequestUtil().httpInvoke(urlCase2, urlCase2, _parameters);
                return responseCase2;
            default:
                throw new Exception("can't parse apName exception");
        }
    }
}
