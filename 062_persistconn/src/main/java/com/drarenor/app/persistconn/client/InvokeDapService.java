/*
 * Runs a module service method wherever it is hosted, trying three places in order and returning
 * the first result text. If the local container resolves the module, service, method and service
 * object, the call runs in-process through InvokeThisDapService. Otherwise, if
 * dw-server.properties has a tenant URL key for the apName, the call goes to
 * InvokeOtherDapService. In every remaining case it falls through to InvokeSaasService.
 */
package com.drarenor.app.persistconn.client;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.module.utils.DWResourceUtils;

import java.util.Map;
import java.util.Properties;

public class InvokeDapService extends DWPersistconnClient{
    private String _apName;
    private String _moduleName;
    private String _serviceName;
    private String _methodName;
    private Map<String, Object> _parameters;

    public InvokeDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameters){
        this._apName = apName;
        this._moduleName = moduleName;
        this._serviceName = serviceName;
        this._methodName = methodName;
        this._parameters = parameters;
    }

    @Override
    public String invoke() throws Exception {
        DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
        DWHeader header = containerContext.getDWHeader(_moduleName, _serviceName);        
        // All three lookups must succeed for a local call; a null at any step skips to the remote
        // checks instead of failing.
        if(header!= null){
            DWParameters parameters = new DWDefaultParameters(_parameters);
            DWMethod method = containerContext.getDWMethod(header, _methodName, parameters);        
            if(method!=null){
                Object service = containerContext.getService(header, method);
                if(service!=null){
                    InvokeThisDapService invokeThisDapServiceClient = new InvokeThisDapService(_moduleName, _serviceName, _methodName, _parameters);
                    String result = invokeThisDapServiceClient.invoke();
                    return result;
                }
            }
        }

        Properties properties = DWResourceUtils.getProperties("dw-server.properties");
        //local端
        if(properties.containsKey("hybridCloud.url.tenant."+_apName)){
            InvokeOtherDapService invokeOtherDapServiceClient = new InvokeOtherDapService(_apName, _moduleName, _serviceName, _methodName, _parameters);
            String result = invokeOtherDapServiceClient.invoke();
            return result;
        }
        
        //saas端
        InvokeSaasService invokeSaasServiceClient = new InvokeSaasService(_apName, _moduleName, _serviceName, _methodName, _parameters);
        String result = invokeSaasServiceClient.invoke();
        return result;
    }
}
