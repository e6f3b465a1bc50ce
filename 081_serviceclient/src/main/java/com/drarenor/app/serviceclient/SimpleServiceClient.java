/*
 * Static entry points that take a "::"-separated namespace, split it into parts and pass three of
 * them to a ServiceClient from ServiceClientFactory. The two-argument form calls this app's DAP.
 * The apName form tries this app's container first, then another tenant configured in
 * dw-server.properties, then SaaS. The gateway forms send apName "eai" to EAI calls and any other
 * app to a tenant DAP call. A namespace that does not split into exactly three parts throws an
 * Exception.
 */
package com.drarenor.app.serviceclient;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.serviceclient.factory.ServiceClientFactory;

import java.util.Map;
import java.util.Properties;

public class SimpleServiceClient {

    public static String invokeService(String namespace, Map<String, Object> parameter) throws Exception {
        // namespace 有 3 個值
        // {service console name} :: {script module name} :: {method name}
        String[] namespaces = namespace.split("::");
        ServiceClient sc = new ServiceClientFactory().build();
        switch (namespaces.length) {
            case 3:
                return sc.invokeThisDapService(namespaces[0], namespaces[1], namespaces[2], parameter);
            default:
                throw new Exception("can't parse namespace exception");
        }
    }

    /**
     * Invoke service
     *
     * @param apName      ap name
     * @param namespace   {service console name} :: {script module name} :: {method name}
     * @param parameter   request paramater
     */
    public static String invokeService(String apName, String namespace, Map<String, Object> parameter) throws Exception {
        // namespace 有 3 個值
        // {service console name} :: {script module name} :: {method name}
        String[] namespaces = namespace.split("::");
        ServiceClient sc = new ServiceClientFactory().build();
        switch (namespaces.length) {
            case 3:
                //step1: 檢查本ap container是否有相關資訊。
                DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
                DWHeader header = containerContext.getDWHeader(namespaces[0], namespaces[1]);
                if (header != null) {

                    // The raw map is wrapped as DWParameters because getDWMethod takes the call's
                    // parameters alongside the method name.
                    DWParameters parameters = new DWDefaultParameters(parameter);
                    DWMethod method = containerContext.getDWMethod(header, namespaces[2], parameters);

                    if (method != null) {
                        Object service = containerContext.getService(header, method);

                        if (service != null) {

                            return sc.invokeThisDapService(namespaces[0], namespaces[1], namespaces[2], parameter);
                        }
                    }
                }

                //step2: 檢查是否為其他租戶。
                Properties properties = DWResourceUtils.getProperties("dw-server.properties");
                //判斷是否為其他租戶，透過查找其properties裡是否有帶有其他租戶的url來決定是否為其他租戶的service
                if (properties.containsKey("hybridCloud.url.tenant."+apName)) {
                    // Reached only when the properties hold the key
                    // hybridCloud.url.tenant.<apName>; for example, apName "abc" needs
                    // hybridCloud.url.tenant.abc. The key's value is not read here.
                    return sc.invokeOtherDapService(apName, namespaces[0], namespaces[1], namespaces[2], parameter);

                    //step3: 以上皆無法對應到時則進 SaaS 端尋找
                } else {
                    // Any apName without such a key ends up at SaaS, including null, which builds
                    // the key "hybridCloud.url.tenant.null".
                    return sc.invokeSaasService(apName, namespaces[0], namespaces[1], namespaces[2], parameter);
                }

            default:
                throw new Exception("can't parse namespace exception");
        }
    }

    public static String invokeService(String gatewayId, String apName, String namespace, Map<String, Object> parameter) throws Exception {
        // namespace eai : {prod} :: {name} :: {uid}
        // namespace !DigiService : {service console name} :: {script module name} :: {method name}
        String[] namespaces = namespace.split("::");
        ServiceClient sc = new ServiceClientFactory().build();
        // Because of equalsIgnoreCase, "EAI" or "Eai" also select this branch. The three parts are
        // then read as prod, name and uid, and gatewayId is passed as the EAI site id.
        if ("eai".equalsIgnoreCase(apName)) {
            switch (namespaces.length) {
                case 3:
                    return sc.invokeTenantEaiService(gatewayId, namespaces[0], namespaces[1], namespaces[2], parameter);
                default:
                    throw new Exception("can't parse namespace exception");
            }
        } else {
            switch (namespaces.length) {
                case 3:
                    // This uses the overload without a timeout, so the call gets the default of -1
                    // seconds.
                    return sc.invokeTenantDapService(gatewayId, apName, namespaces[0], namespaces[1], namespaces[2], parameter);
                default:
                    throw new Exception("can't parse namespace exception");
            }
        }
    }

    public static String invokeService(String gatewayId, String apName, String namespace, Map<String, Object> parameter, String eaiCallbackId) throws Exception {
        // namespace eai : {prod} :: {name} :: {uid}
        String[] namespaces = namespace.split("::");
        ServiceClient sc = new ServiceClientFactory().build();
        if ("eai".equalsIgnoreCase(apName)) {
            switch (namespaces.length) {
                case 3:
                    // This form exists only for asynchronous EAI, so a valid three-part namespace
                    // with a non-eai apName reaches the throw below.
                    return sc.invokeTenantEaiServiceAsync(gatewayId, namespaces[0], namespaces[1], namespaces[2], parameter, eaiCallbackId);
                default:
                    throw new Exception("can't parse namespace exception");
            }
        }
        throw new Exception("ap name must be eai");
    }
}
