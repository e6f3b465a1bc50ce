package com.drarenor.app.persistconn;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.persistconn.client.DWPersistconnClient;
import com.drarenor.app.persistconn.client.InvokeDapService;
import com.drarenor.app.persistconn.client.InvokeOtherDapService;
import com.drarenor.app.persistconn.client.InvokeSaasService;
import com.drarenor.app.persistconn.client.InvokeTenantDapService;
import com.drarenor.app.persistconn.client.InvokeThisDapService;
import com.drarenor.app.persistconn.client.QueryEaiRegister;
import com.drarenor.app.persistconn.client.QueryRegister;
import com.drarenor.app.persistconn.client.ReRegister;
import com.drarenor.app.persistconn.client.Register;
import com.drarenor.app.persistconn.client.SendConfig;
import com.drarenor.app.persistconn.client.SendData;
import com.drarenor.app.persistconn.client.SendMessage;
import com.drarenor.app.queue.Command;
import com.drarenor.app.queue.DWQueueProducer.CompleteCallback;
import com.drarenor.app.queue.DWQueueProducer.TimeoutCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用於產生 DWPersistconnClient 物件
 * need setter
 *      public ToSaasCommand toSaas()
 *      public ToTenantCommand toTenant()
 *
 * need setter (optional)
 *      public CallbackSetter sendMessage(String message, Integer timeout, TimeUnit timeoutUnit)
 *      public CallbackSetter sendMessage(String message)
 *      public CallbackSetter sendData(String localPath, String fileName, String extension, Integer timeout, TimeUnit timeoutUnit)
 *      public CallbackSetter sendData(String localPath, String fileName, String extension)
 *      public BroadcastCallbackSetter broadcast(String message, Integer timeout, TimeUnit timeoutUnit)
 *      public BroadcastCallbackSetter broadcast(List<String> gatewayIds, String message, Integer timeout, TimeUnit timeoutUnit)
 *      public BroadcastCallbackSetter broadcast(String message)
 *      public BroadcastCallbackSetter broadcast(List<String> gatewayIds, String message)
 *      // send data
 *      public CallbackSetter sendData(String gatewayId, String localPath, String fileName, String extension, Integer timeout, TimeUnit timeoutUnit)
 *      public CallbackSetter sendData(String gatewayId, String localPath, String fileName, String extension)
 *      // send config
 *      public BroadcastCallbackSetter sendConfig(List<String> gatewayIds, Map<String, Object> parameter, Integer timeout, TimeUnit timeoutUnit)
 *      public BroadcastCallbackSetter sendConfig(List<String> gatewayIds, Map<String, Object> parameter)
 *      public BroadcastCallbackSetter sendConfig(Map<String, Object> parameter)
 *      public BroadcastCallbackSetter sendConfig(Map<String, Object> parameter, Integer timeout, TimeUnit timeoutUnit)
 *
 * need setter (optional if sendMessage())
 *      public FlowSetter invokeTenantDapService()
 *      public CallbackSetter sendMessage(String gatewayId, String message, Integer timeout, TimeUnit timeoutUnit)
 *      public CallbackSetter sendMessage(String gatewayId, String message)
 *
 * need setter (optional if invokeTenantDapService())
 *      public Builder customCallback(CompleteCallback customCompleteCallback, TimeoutCallback customTimeoutCallback)
 *      public Builder noCustomCallback()
 *
 * invoke Dap Service Command (optional)
 *      public ToDapCommand toDap()
 *      public Builder invokeThisDapService(String moduleName, String serviceName, String methodName, Map<String, Object> parameter)
 *      public Builder invokeOtherDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter)
 *      public Builder invokeDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter)
 */
public class DWPersistconnClientBuilder {

    private static final String SAAS_TENANT_ID = "saas";
    private static final String SAAS_GATEWAY_ID = "saas";

    public static enum Target {
        SAAS, TENANT, DAP // 無傳遞訊息
    }
    public static enum Flow {
        SYNC, ASYNC
    }

    private Target _target;
    private Command _command;
    private Flow _flow;

    private String _tenantId;
    private String _gatewayId;
    private List<String> _gatewayIds;
    private String _message;
    private Integer _timeout;
    private TimeUnit _timeoutUnit;

    // -------------------------------------send file-------------------------------------
    private String _localPath;
    private String _fileName;
    private String _extension;

    // -------------------------------------atomic service-------------------------------------
    private String _apName;
    private String _moduleName;
    private String _serviceName;
    private String _methodName;
    private Map<String,Object> _parameter;

    // -------------------------------------callback-------------------------------------
    private CompleteCallback _customCompleteCallback;
    private TimeoutCallback _customTimeoutCallback;

    // -------------------------------------broadcast callback-------------------------------------
    private Map<String, CompleteCallback> _customBroadcastCompleteCallbacks;
    private Map<String, TimeoutCallback> _customBroadcastTimeoutCallbacks;

    /**
     * The tenant id is read once here and cached. A later change to the context or the provider
     * does not reach this builder.
     */
    public DWPersistconnClientBuilder() {
        String tenantId = TenantIdProvider.getTenantId();
        this._tenantId = tenantId;
    }

    /**
     * setter for attribute _target
     */
    public ToSaasCommand toSaas() {
        this._target = Target.SAAS;
        return new ToSaasCommand();
    }

    public ToTenantCommand toTenant() {
        this._target = Target.TENANT;
        return new ToTenantCommand();
    }

    /**
     * Reached only via toTenant().toDap(). _target stays TENANT, and build() never reads it for
     * the DAP commands.
     */
    public class ToDapCommand {
        /**
         * setter for attribute _command
         */
        public Builder invokeDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) {
            _command = Command.INVOKE_DAP_SERVICE;
            _apName = apName;
            _moduleName = moduleName;
            _serviceName = serviceName;
            _methodName = methodName;
            _parameter = parameter;
            return new Builder();
        }

        /**
         * setter for attribute _command
         */
        public Builder invokeThisDapService(String moduleName, String serviceName, String methodName, Map<String, Object> parameter) {
            _command = Command.INVOKE_THIS_DAP_SERVICE;
            _moduleName = moduleName;
            _serviceName = serviceName;
            _methodName = methodName;
            _parameter = parameter;
            return new Builder();
        }

        /**
         * setter for attribute _command
         */
        public Builder invokeOtherDapService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) {
            _command = Command.INVOKE_OTHER_DAP_SERVICE;
            _apName = apName;
            _moduleName = moduleName;
            _serviceName = serviceName;
            _methodName = methodName;
            _parameter = parameter;
            return new Builder();
        }
    }

    public class ToSaasCommand {
        /**
         * setter for attribute _command
         */
        public Builder invokeSaasService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) {
            _command = Command.INVOKE_SAAS_SERVICE;
            _apName = apName;
            _moduleName = moduleName;
            _serviceName = serviceName;
            _methodName = methodName;
            _parameter = parameter;
            return new Builder();
        }

        /**
         * @param apName format e.g. saas/fb_demo_cloud; null for every gateway of the tenant
         */
        public Builder queryRegister(String apName) {
            _command = Command.QUERY_REGISTER;
            // The message is "<tenantId>.<apName>", e.g. "t1.saas/fb_demo_cloud", or the tenant id
            // alone for a null apName. It is built from the tenant id the builder holds when this
            // call runs.
            _message = apName == null ? _tenantId : _tenantId + "." + apName;
            return new Builder();
        }

        public Builder queryEaiRegister() {
            _command = Command.QUERY_EAI_REGISTER;
            return new Builder();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _message
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public CallbackSetter sendMessage(String message, Integer timeout, TimeUnit timeoutUnit) {
            _command = Command.SEND_MESSAGE;
            // Messages to SaaS use the fixed "saas" gateway. Build also swaps the tenant for
            // "saas" when the target is SAAS.
            _gatewayId = SAAS_GATEWAY_ID;
            _message = message;
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new CallbackSetter();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _message
         */
        public CallbackSetter sendMessage(String message) {
            // -1 stands for the timeout when the caller gives none. What it means is up to the
            // client that receives it.
            return sendMessage(message,-1, TimeUnit.SECONDS);
        }

        /**
         * message format e.g. {"userId":..,"password":..,"gatewayName":..,"apName":..}
         */
        public Builder register(String userId, String password, String gatewayName, String apName) {
            _command = Command.REGISTER;
            // The parts go in as JSON fields, so a dot in a user id, password or gateway name
            // stays inside its own field.
            _message = new JSONObject().put("userId", userId).put("password", password).put("gatewayName", gatewayName).put("apName", apName).toString();
            return new Builder();
        }

        /**
         * @param apName  format e.g. saas/fb_demo_cloud
         * @param gatewayName gatwayName.erp or gatewayName.fab_demo
         */
        public Builder reRegister(String gatewayId,String gatewayName, String apName) {
            _command = Command.REREGISTER;
            // The message is JSON of tenantId, gatewayId, gatewayName and apName, so a dotted
            // gateway name stays whole; the tenant id comes from this builder.
            _message = new JSONObject().put("tenantId", _tenantId).put("gatewayId", gatewayId).put("gatewayName", gatewayName).put("apName", apName).toString();
            return new Builder();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _localPath
         * setter for attribute _fileName
         * setter for attribute _extension
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public CallbackSetter sendData(String localPath, String fileName, String extension, Integer timeout, TimeUnit timeoutUnit) {
            _command = Command.SEND_DATA;
            _gatewayId = SAAS_GATEWAY_ID;
            _localPath = localPath;
            _fileName = fileName;
            _extension = extension;
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new CallbackSetter();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _localPath
         * setter for attribute _fileName
         * setter for attribute _extension
         */
        public CallbackSetter sendData(String localPath, String fileName, String extension) {
            return sendData(localPath, fileName, extension, -1, TimeUnit.SECONDS);
        }
    }

    public class ToTenantCommand {

        public ToDapCommand toDap() {
            return new ToDapCommand();
        }

        /**
         * setter for attribute _command
         */
        public FlowSetter invokeTenantDapService (String gatewayId, String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter, Integer timeout, TimeUnit timeoutUnit) throws Exception {
            _command = Command.INVOKE_TENANT_DAP_SERVICE;
            _gatewayId = gatewayId;
            JSONObject jo = new JSONObject();
            jo.put("apName", apName);
            jo.put("moduleName", moduleName);
            jo.put("serviceName", serviceName);
            jo.put("methodName", methodName);
            // parameter must not be null, since getClass() is called on it. It is stored as a JSON
            // string nested in the outer object, not as a nested object.
            jo.put("parameter", DWGsonProvider.getGson().toJson(parameter, parameter.getClass()));
            _message = jo.toString();
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new FlowSetter();
        }

        /**
         * setter for attribute _command
         */
        public FlowSetter invokeTenantDapService (String gatewayId, String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
            return invokeTenantDapService(gatewayId, apName, moduleName, serviceName, methodName, parameter, -1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _message
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public CallbackSetter sendMessage(String gatewayId, String message, Integer timeout, TimeUnit timeoutUnit) {
            _command = Command.SEND_MESSAGE;
            _gatewayId = gatewayId;
            _message = message;
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new CallbackSetter();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _message
         */
        public CallbackSetter sendMessage(String gatewayId, String message) {
            return sendMessage(gatewayId, message,-1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _localPath
         * setter for attribute _fileName
         * setter for attribute _extension
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public CallbackSetter sendData(String gatewayId, String localPath, String fileName, String extension, Integer timeout, TimeUnit timeoutUnit) {
            _command = Command.SEND_DATA;
            _gatewayId = gatewayId;
            _localPath = localPath;
            _fileName = fileName;
            _extension = extension;
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new CallbackSetter();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayId
         * setter for attribute _localPath
         * setter for attribute _fileName
         * setter for attribute _extension
         */
        public CallbackSetter sendData(String gatewayId, String localPath, String fileName, String extension) {
            return sendData(gatewayId, localPath, fileName, extension, -1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _message
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public BroadcastCallbackSetter broadcast(String message, Integer timeout, TimeUnit timeoutUnit) {
            // The message goes to every gateway registered under the tenant, whatever its ap name.
            List<String> gatewayIds = queryRegister();
            return broadcast(gatewayIds, message, timeout, timeoutUnit);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayIds
         * setter for attribute _message
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public BroadcastCallbackSetter broadcast(List<String> gatewayIds, String message, Integer timeout, TimeUnit timeoutUnit) {
            _command = Command.BROADCAST;
            _gatewayIds = gatewayIds;
            _message = message;
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new BroadcastCallbackSetter();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _message
         */
        public BroadcastCallbackSetter broadcast(String message) {
            return broadcast(message, -1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayIds
         * setter for attribute _message
         */
        public BroadcastCallbackSetter broadcast(List<String> gatewayIds, String message) {
            return broadcast(gatewayIds, message, -1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayIds
         * setter for attribute _message
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public BroadcastCallbackSetter sendConfig(List<String> gatewayIds, Map<String, Object> parameter, Integer timeout, TimeUnit timeoutUnit) {
            _command = Command.SEND_CONFIG;
            _gatewayIds = gatewayIds;
            // The parameter map is turned into one JSON object string, which goes to every gateway
            // in the list.
            _message = new JSONObject(parameter).toString();
            _timeout = timeout;
            _timeoutUnit = timeoutUnit;
            return new BroadcastCallbackSetter();
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _gatewayIds
         * setter for attribute _message
         */
        public BroadcastCallbackSetter sendConfig(List<String> gatewayIds, Map<String, Object> parameter) {
            return sendConfig(gatewayIds, parameter, -1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _message
         */
        public BroadcastCallbackSetter sendConfig(Map<String, Object> parameter) {
            // As with broadcast, the config goes to every gateway registered under the tenant.
            List<String> gatewayIds = queryRegister();
            return sendConfig(gatewayIds, parameter, -1, TimeUnit.SECONDS);
        }

        /**
         * setter for attribute _command (optional)
         * setter for attribute _message
         * setter for attribute _timeout
         * setter for attribute _timeoutUnit
         */
        public BroadcastCallbackSetter sendConfig(Map<String, Object> parameter, Integer timeout, TimeUnit timeoutUnit) {
            List<String> gatewayIds = queryRegister();
            return sendConfig(gatewayIds, parameter, timeout, timeoutUnit);
        }
    }

    public class CallbackSetter {
        public Builder customCallback(CompleteCallback customCompleteCallback, TimeoutCallback customTimeoutCallback) {
            _customCompleteCallback = customCompleteCallback;
            _customTimeoutCallback = customTimeoutCallback;
            return new Builder();
        }

        public Builder customCallback(CompleteCallback customCompleteCallback) {
            return customCallback(customCompleteCallback, null);
        }

        public Builder customCallback(TimeoutCallback customTimeoutCallback) {
            return customCallback(null, customTimeoutCallback);
        }

        public Builder noCustomCallback() {
            return customCallback(null, null);
        }
    }

    public class BroadcastCallbackSetter {

        /**
         * These maps are handed on as given. Per-gateway callbacks for broadcast and config go
         * only through this path, and CallbackSetter fields stay null unless set before.
         */
        public Builder customCallback(Map<String, CompleteCallback> customBroadcastCompleteCallbacks, Map<String, TimeoutCallback> customBroadcastTimeoutCallbacks) {
            _customBroadcastCompleteCallbacks = customBroadcastCompleteCallbacks;
            _customBroadcastTimeoutCallbacks = customBroadcastTimeoutCallbacks;
            return new Builder();
        }

        public Builder noCustomCallback() {
            // Empty maps rather than null, so the SendConfig client always gets non-null maps on
            // this path.
            _customBroadcastCompleteCallbacks = new HashMap<>();
            _customBroadcastTimeoutCallbacks = new HashMap<>();
            return new Builder();
        }

    }

    public class FlowSetter {
        /**
         * setter for attribute _flow
         */
        public Builder Sync() {
            _flow = Flow.SYNC;
            // Sync skips the callback choice and sets both single callbacks to null. Async leaves
            // the choice to the caller.
            return new CallbackSetter().noCustomCallback();
        }

        /**
         * setter for attribute _flow
         */
        public CallbackSetter Async() {
            _flow = Flow.ASYNC;
            return new CallbackSetter();
        }
    }

    /**
     * Each step in the chain writes fields of the outer builder, so all step objects share one
     * state. Calling build() twice or reusing the builder sees values left from earlier calls.
     */
    public class Builder {

        public DWPersistconnClient build() {
            // _command is set only by the command setters. On a builder where none was called, the
            // switch on null throws NullPointerException.
            switch(_command) {
                case INVOKE_DAP_SERVICE:
                    return new InvokeDapService(new DWResourcePojo(_apName, _moduleName, _serviceName, _methodName, _parameter));
                case INVOKE_THIS_DAP_SERVICE:
                    return new InvokeThisDapService(new DWResourcePojo(_apName, _moduleName, _serviceName, _methodName, _parameter));
                case INVOKE_OTHER_DAP_SERVICE:
                    return new InvokeOtherDapService(new DWResourcePojo(_apName, _moduleName, _serviceName, _methodName, _parameter));
                case INVOKE_SAAS_SERVICE:
                    return new InvokeSaasService(new DWResourcePojo(_apName, _moduleName, _serviceName, _methodName, _parameter));
                case INVOKE_TENANT_DAP_SERVICE:
                    // The topic is tenant, gateway and command joined by dots, e.g.
                    // "t1.gw1.INVOKE_TENANT_DAP_SERVICE". A null _gatewayId becomes the text
                    // "null".
                    String invokeTenantServiceTopic = _tenantId + "." + _gatewayId + "." + Command.INVOKE_TENANT_DAP_SERVICE.toString();
                    // Both branches build the same client and pass _flow through. A null _flow
                    // makes this switch throw NullPointerException, so FlowSetter must have run
                    // first.
                    switch(_flow) {
                        case SYNC:
                            return new InvokeTenantDapService(invokeTenantServiceTopic, _message, _timeout, _timeoutUnit, _customCompleteCallback, _customTimeoutCallback, _flow);
                        case ASYNC:
                            return new InvokeTenantDapService(invokeTenantServiceTopic, _message, _timeout, _timeoutUnit, _customCompleteCallback, _customTimeoutCallback, _flow);
                    }
                    // Only reached if _flow matches neither case. It falls out to the final return
                    // null.
                    break;
                case SEND_MESSAGE:
                    // This overwrites the builder's own _tenantId, not just the value used for
                    // this topic. A later build() call then sees "saas" too, so QUERY_EAI_REGISTER
                    // would no longer get the tenant id read in the constructor. Example topic:
                    // "saas.saas.SEND_MESSAGE".
                    if(Target.SAAS.equals(_target)) { _tenantId = SAAS_TENANT_ID; } // override tenantId to "saas"
                    String sendMessageTopic = _tenantId + "." + _gatewayId + "." + Command.SEND_MESSAGE.toString();
                    return new SendMessage(sendMessageTopic, _message, _timeout, _timeoutUnit, _customCompleteCallback, _customTimeoutCallback);
                case REGISTER:
                    return new Register(_message);
                case REREGISTER:
                    return new ReRegister(_message);
                // Topics use the BROADCAST name, but the client is the same SendConfig type used
                // for SEND_CONFIG. A null _gatewayIds throws, while an empty list gives no topics.
                case BROADCAST:
                    List<String> broadcastTopics = new ArrayList<>();
                    for (String gatewayId : _gatewayIds) {
                        String sendConfigTopic = _tenantId + "." + gatewayId + "." + Command.BROADCAST.toString();
                        broadcastTopics.add(sendConfigTopic);
                    }
                    return new SendConfig(broadcastTopics, _message, _timeout, _timeoutUnit, _customCompleteCallback, _customTimeoutCallback, _customBroadcastCompleteCallbacks, _customBroadcastTimeoutCallbacks);
                case SEND_CONFIG:
                    List<String> sendConfigTopics = new ArrayList<>();
                    for (String gatewayId : _gatewayIds) {
                        String sendConfigTopic = _tenantId + "." + gatewayId + "." + Command.SEND_CONFIG.toString();
                        sendConfigTopics.add(sendConfigTopic);
                    }
                    return new SendConfig(sendConfigTopics, _message, _timeout, _timeoutUnit, _customCompleteCallback, _customTimeoutCallback, _customBroadcastCompleteCallbacks, _customBroadcastTimeoutCallbacks);
                case QUERY_REGISTER:
                    // The query always goes to the fixed saas tenant and gateway, whatever the
                    // caller's tenant. The tenant goes inside the message instead.
                    String queryRegisterTopic = SAAS_TENANT_ID + "." + SAAS_GATEWAY_ID + "." + Command.QUERY_REGISTER.toString();
                    return new QueryRegister(queryRegisterTopic, _message);
                case QUERY_EAI_REGISTER:
                    // This must be the tenant id read at construction. It stays so only if no SAAS
                    // SEND_MESSAGE or SEND_DATA build has overwritten the field first.
                    return new QueryEaiRegister(_tenantId); //use originTenantId
                case SEND_DATA:
                    // Same override as SEND_MESSAGE. After a SAAS build the field stays "saas" for
                    // any later build on this builder.
                    if(Target.SAAS.equals(_target)) { _tenantId = SAAS_TENANT_ID; } // override tenantId to "saas"
                    String sendDataTopic = _tenantId + "." + _gatewayId + "." + Command.SEND_DATA.toString();
                    return new SendData(sendDataTopic, _timeout, _timeoutUnit, _customCompleteCallback, _customTimeoutCallback, _localPath, _fileName, _extension);
            }
            // Reached for a Command with no case here, or the fall-through above. Callers get
            // null, not an exception.
            return null;
        }
    }

    /**
     * Looks up the gateway ids registered under the tenant, for every ap name, through a fresh
     * builder that picks up its own tenant id. A failed lookup is printed and leaves the result as
     * "[]", so the caller gets an empty list and broadcasts or sends config to no gateway. The reply
     * is a JSON array of the registered gateways, each with its gatewayId.
     */
    private List<String> queryRegister() {
        DWPersistconnClient persistconnClient =
            new DWPersistconnClientBuilder()
                .toSaas()
                .queryRegister(null)
                .build();
        String result = "[]";
        try {
            result = persistconnClient.invoke();
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray ja = new JSONArray(result);
        List<String> gatewayIds = new ArrayList<>();
        for(int i=0; i <ja.length(); i++) {
            gatewayIds.add(ja.getJSONObject(i).getString("gatewayId"));
        }
        return gatewayIds;
    }
}
