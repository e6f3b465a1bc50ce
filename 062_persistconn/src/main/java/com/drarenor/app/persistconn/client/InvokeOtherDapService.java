/*
 * Runs a module service method for a tenant-side application described by a DWResourcePojo. It
 * first checks the local container, and if the module, service, method and service object all
 * resolve, it runs the call through a client built by DWPersistconnClientBuilder. Otherwise it
 * posts the parameters over HTTP to the tenant URL configured for the apName in
 * dw-server.properties. When neither applies it throws.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.persistconn.DWPersistconnClientBuilder;
import com.drarenor.app.persistconn.DWResourcePojo;
import com.drarenor.app.persistconn.util.DapHttpRequestUtil;

import java.util.Map;
import java.util.Properties;

public class InvokeOtherDapService extends DWRpcClient{
    private String _apName;
    private String _moduleName;
    private String _serviceName;
    private String _methodName;
    private Map<String, Object> _parameters;

    public InvokeOtherDapService(DWResourcePojo pojo){
        this._apName = pojo.getApName();
        this._moduleName = pojo.getModuleName();
        this._serviceName = pojo.getServiceName();
        this._methodName = pojo.getMethodName();
        this._parameters = pojo.getParameters();
    }

    @Override
    public String invoke() throws Exception {
        DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
        DWHeader header = containerContext.getDWHeader(_moduleName, _serviceName);        
        if(header!= null){
            DWParameters parameters = new DWDefaultParameters(_parameters);
            DWMethod method = containerContext.getDWMethod(header, _methodName, parameters);        
            if(method!=null){
                Object service = containerContext.getService(header, method);
                if(service!=null){
                    // The call is rebuilt through the builder chain with the same module, service,
                    // method and parameters, and that client's invoke result is returned
                    // unchanged.
                    DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder()
                    .toTenant()
                    .toDap()
                    .invokeThisDapService(_moduleName, _serviceName, _methodName, _parameters)
                    .build();
                    String result = persistconnClient.invoke();
                    return result;
                }
            }
        }

        Properties properties = DWResourceUtils.getProperties("dw-server.properties");
        
        //把資料透過HTTP拿到另外一台服務端上進行執行
        if(properties.containsKey("hybridCloud.url.tenant."+_apName)){
            String url = properties.getProperty("hybridCloud.url.tenant."+_apName);
            // For a configured value B with module m, service s and method f, the request goes to
            // B/restful/service/m/s/f.
            url += "/restful/service/"+_moduleName+"/"+_serviceName+"/"+_methodName;
            String response = new DapHttpRequestUtil().httpInvoke(url, url, _parameters);
            return response;
        }
        
        // Reached when the service does not resolve locally and no tenant URL is configured for
        // this apName.
        throw new Exception("can't find service at tenant");
    }
}
