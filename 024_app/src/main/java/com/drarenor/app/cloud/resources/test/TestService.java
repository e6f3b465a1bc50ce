/*
 * Spring service of test and diagnostic endpoints, most of which first run AuthorizationUtils'
 * authority check. One group builds requests and log records through the SDK. It saves test DAP
 * log records, calls EAI services synchronously or asynchronously with flags that the receiving
 * methods here read to throw or to report a failure code, and chains the asynchronous services
 * 00a, 00b and 00c through callback results. Another group rewrites task-code feature columns from
 * a resource file through a pluggable updater. It also scans DAP log files to count requests and
 * repeated request/state pairs per file, and loads gzip-compressed log messages from a JDBC
 * database by request id. State kept on the instance includes the one-time SDK init flag, the
 * saved-log counter and the every-third-call return-code counter.
 */
package com.drarenor.app.cloud.resources.test;

import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.sync.JDBCUtils;
import com.drarenor.app.cloud.resources.indicator.sync.SyncFactory;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.log.operation.annotation.DWLogOperation;
import com.drarenor.app.service.DWEAIChainProgressResult;
import com.drarenor.app.service.DWEAIChainTotalResult;
import com.drarenor.app.service.DWEAIFasyncChainEndResult;
import com.drarenor.app.service.DWEAIFasyncChainResult;
import com.drarenor.app.service.DWEAIFasyncResult;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.athena.esp.sdk.Invoker;
import com.drarenor.athena.esp.sdk.dap.log.DapLogUtils;
import com.drarenor.athena.esp.sdk.dap.log.LogItemType;
import com.drarenor.athena.esp.sdk.dap.log.dto.DapLogDto;
import com.drarenor.athena.esp.sdk.dap.log.service.DapLogService;
import com.drarenor.athena.esp.sdk.init.EspSdkInitialize;
import com.drarenor.athena.esp.sdk.model.MessageModel;
import com.drarenor.athena.esp.sdk.model.RequestModel;
import com.drarenor.athena.esp.sdk.util.MDCUtil;
import com.drarenor.dap.middleware.lmc.LMCClient;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.util.DWSecurityTokenUtil;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.iam.DWIAMProperties;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.core.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Registered under the bean name TestService; rawtypes warnings are suppressed for raw Map uses
 * such as gson.fromJson(line, Map.class) further down.
 */
@Service("TestService")
@SuppressWarnings("rawtypes")
public class TestService implements ITestService{

    private String dataOwnerAppId = "crstatscenter";

    /**
     * Optional bean: with required set to false the field stays null when no LMCClient is defined,
     * so any use must allow for null.
     */
    @Autowired(required = false)
    private LMCClient lmcClient;

    /**
     * Supplies espUrl and mdcUrl to initEspSdk, and espLogDbUrl, espLogDbUserName and
     * espLogDbPassword to syncESPLogToLMC.
     */
    @Autowired
    private Environment environment;

    /**
     * Used by testHttpClientFailedToRespondIssue, which casts its response to
     * CloseableHttpResponse in order to close it.
     */
    @Autowired
    private DWHttpClient httpClient;

    /**
     * The dw-dao qualifier picks one DWDao bean; updateTaskCode, postEvent and testLog run their
     * SQL through it with tenant filtering turned off.
     */
    @Autowired
    @Qualifier(value = "dw-dao")
    private DWDao dao;

    /**
     * Optional like lmcClient, so it is null when no RestTemplate bean exists.
     */
    @Autowired(required = false)
    private RestTemplate restTemplate;

    /**
     * Source of the host id and host product that createTestDto and getEspTestingLog2 put, with a
     * fixed prefix, onto each test request.
     */
    @Autowired
    private DWEAIProperties dweaiProperties;

    //region EAI Service

    @Override
    public Object eai1(){
        // Each of the four EAI stubs below runs only the authority check and then answers the
        // fixed text ok.
        AuthorizationUtils.checkDrarenorUserAuthority();
        return "ok";
    }

    @Override
    public Object eai2(){
        AuthorizationUtils.checkDrarenorUserAuthority();
        return "ok";
    }

    @Override
    public Object eaiCallback1(){
        AuthorizationUtils.checkDrarenorUserAuthority();
        return "ok";
    }

    @Override
    public Object eaiCallback11(){
        AuthorizationUtils.checkDrarenorUserAuthority();
        return "ok";
    }
    //endregion

    @Override
    public SseEmitter testSseEmitter() throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // Turns off the context's result handler for this call before the emitter is returned; the
        // SseEmitter is built with no timeout argument.
        DWServiceContext.getContext().disableResultHandler();
        return new SseEmitter();
    }

    //region 生成LOG物件

    private DapLogDto createTestDto(Integer dataCount){
        // A null dataCount is treated as 1, and a count of zero or less leaves the data-key map
        // empty, so the body then becomes the JSON text of an empty object.
        if(dataCount == null)
            dataCount = 1;
        RequestModel requestModel = new RequestModel();
        requestModel.setAppVer("otherApp", "1.0.0");
        requestModel.setServiceProd("otherApp");
        Map<String,String> dataKeyMap = new HashMap<>();
        // Each key testKey-i gets a fresh random UUID in its value, so values differ between
        // calls; for dataCount 3 the keys are testKey-0, testKey-1 and testKey-2.
        for (int i = 0; i < dataCount; i++) {
            dataKeyMap.put("testKey-" + i,
                    "testData-中文測試數據-" + UUID.randomUUID().toString());
        }
        requestModel.setDatakeyMap(dataKeyMap);
        // The body is the same map serialized to JSON, so the data keys and the body carry
        // identical content.
        requestModel.setBodyJsonString(new Gson().toJson(dataKeyMap));
        // Starts from the headers DWRequestHeaderUtils lists as required for DAP API calls and
        // adds a new digi-reqid for each DTO.
        Map<String,String> headers = DWRequestHeaderUtils.getDapApiRequiredHeaders();
        headers.put("digi-reqid", UUID.randomUUID().toString());
        requestModel.setHeaderMap(headers);
        // Host id and host product are the DWEAIProperties values with a fixed non-ASCII prefix,
        // so the log carries multibyte text in these fields as well as in the data values.
        requestModel.setHostId(String.format("中文_%s", dweaiProperties.getHostId()));
        requestModel.setHostProd(String.format("中文_%s", dweaiProperties.getHostProd()));
        requestModel.setServiceName("falcon.test.s1");
        requestModel.setServiceProd("isvtest");
        requestModel.setTenantId("falconTest_A");
        MessageModel messageModel = new MessageModel();
        messageModel.setRequestModel(requestModel);
        // DapLogUtils builds a REQUEST log item from the message model, given a fixed local URL
        // and an empty string as its last two arguments.
        DapLogDto testDto = DapLogUtils.getDapLog(messageModel, LogItemType.REQUEST, "http://127.0.0.1:8085/", "");

        try {
            // The time field is written by reflection with the current epoch milliseconds; a
            // missing or inaccessible field is rethrown as DWRuntimeException, so callers get no
            // DTO rather than one without a time.
            Field timeField = DapLogDto.class.getDeclaredField("time");
            timeField.setAccessible(true);
            timeField.set(testDto, System.currentTimeMillis());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new DWRuntimeException("can not set DapLogDto time field value!", e);
        }

        return testDto;
    }

    //endregion

    //region ESP / EAI 測試

    private AtomicInteger dapLogCount = new AtomicInteger(0);

    @Autowired
    private DWIAMProperties dwiamProperties;

    /**
     * Body keys shared by both sides of the EAI tests: postEAIService writes them into the request
     * body, and postEAIService1 and the async tasks read them with Boolean.TRUE.equals, so only a
     * real Boolean true triggers the behaviour, not the string true.
     */
    private final static String EAI_INPUT_KEY_THROW_EXCEPTION = "throwException";//模擬調用服務時拋出異常
    private final static String EAI_INPUT_KEY_RETURN_CODE_FAILED = "successReturnCodeFailed";//當前服務執行成功但返回碼為失敗。

    @Override
    public Object getResetLogCount() throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // Reads and then zeroes the counter in two steps and reports the value seen before the
        // reset, for example before reset count = 4 after four postEspTestingLog calls.
        int currentValue = dapLogCount.get();
        dapLogCount.set(0);
        return "before reset count = " + currentValue;
    }

    @Override
    public Object getEspTestingLog(Integer dataCount) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // The GET form only delegates, so it has the same effect as postEspTestingLog, including
        // raising the counter.
        return postEspTestingLog(dataCount);
    }

    private void initEspSdk(){
        // Runs the SDK setup once per service instance: espLogInitialized is set only after
        // initConfig and enableEspRouting return, so if either throws the flag stays false and the
        // next call tries again.
        if(!espLogInitialized)
        {
            // Reads espUrl and mdcUrl from the Spring environment; a missing property is passed on
            // as null.
            EspSdkInitialize.initConfig(this.environment.getProperty("espUrl"),
                    this.environment.getProperty("mdcUrl"));
            EspSdkInitialize.enableEspRouting(true);
            espLogInitialized = true;
        }
    }

    @Override
    public Object postEspTestingLog(Integer dataCount) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // initEspSdk runs before the save so the SDK has its URLs and routing setting in place
        // when DapLogService writes the record.
        initEspSdk();
        DapLogDto logDto = createTestDto(dataCount);
        DapLogService logService = new DapLogService();
        logService.saveLog(logDto);
        // The counter rises only after saveLog returns, so a save that throws is not counted;
        // rec_count is the total since the last reset, including this record.
        dapLogCount.incrementAndGet();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("rec_count", dapLogCount.get());
        result.put("req_id", logDto.getReq_id());

        return result;
    }

    @Override
    public Object getEspTestingLog2(Integer dataCount) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        // Same null-to-1 rule as createTestDto; here the header map starts empty and holds only
        // the new digi-reqid, and this method does not call initEspSdk.
        if(dataCount == null)
            dataCount = 1;
        RequestModel requestModel = new RequestModel();
        requestModel.setAppVer("otherApp", "1.0.0");
        requestModel.setServiceProd("otherApp");
        Map<String,String> dataKeyMap = new HashMap<>();
        for (int i = 0; i < dataCount; i++) {
            dataKeyMap.put("testKey-" + i,
                    "testData-中文測試數據-" + UUID.randomUUID().toString());
        }
        requestModel.setDatakeyMap(dataKeyMap);
        requestModel.setBodyJsonString(new Gson().toJson(dataKeyMap));
        Map<String,String> headers = new HashMap<>();
        headers.put("digi-reqid", UUID.randomUUID().toString());
        requestModel.setHeaderMap(headers);
        requestModel.setHostId(String.format("中文_%s", dweaiProperties.getHostId()));
        requestModel.setHostProd(String.format("中文_%s", dweaiProperties.getHostProd()));
        MessageModel messageModel = new MessageModel();
        messageModel.setRequestModel(requestModel);

        DWEAIResult eaiResult = new DWEAIResult();
        // The log entry comes from the app-side DapLogUtils rather than the SDK one, built as a
        // request-type callback log from an empty DWEAIResult and a copy of the header map, so
        // later changes to headers do not reach it.
        com.drarenor.app.log.dto.DapLogDto testDto = com.drarenor.app.log.DapLogUtils.getDapCallbackLog("request", eaiResult,
                new HashMap<>(headers));

        try {
            // Same reflective time stamping as createTestDto, applied to the app-side DapLogDto
            // class, and saved through the static app-side DapLogService.
            Field timeField = com.drarenor.app.log.dto.DapLogDto.class.getDeclaredField("time");
            timeField.setAccessible(true);
            timeField.set(testDto, System.currentTimeMillis());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new DWRuntimeException("can not set DapLogDto time field value!", e);
        }

        testDto.setLogUrl("http://testUrl");

        com.drarenor.app.log.service.DapLogService.saveLog(testDto);

        return "done!";
    }

    @Override
    public Object postEAIService(String serviceId, Boolean failed, Boolean successReturnCodeFailed) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        initEspSdk();
        // A null or empty serviceId falls back to the synchronous test service; an id matching
        // none of the three branches returns null without calling anything.
        if(serviceId == null || serviceId.isEmpty())
            serviceId = "falcon.test.001";

        // Synchronous branch: the request carries the caller's digi-token plus a security token
        // generated from the current security context, is tagged with tenant falconTest, and the
        // result of invokeRestSync is returned directly.
        if(serviceId.equals("falcon.test.001")){
            RequestModel requestModel = new RequestModel();
            requestModel.setAppVer("crusc", "1.0");
            requestModel.setServiceProd("crusc");
            requestModel.setServiceName(serviceId);
            requestModel.setHostProd("crusc");
            Map<String,Object> body = new HashMap<>();
            // A null failed flag is sent as false, while successReturnCodeFailed is put in as
            // received and may be null.
            if(failed == null)
                failed = false;
            body.put(EAI_INPUT_KEY_THROW_EXCEPTION, failed);
            body.put(EAI_INPUT_KEY_RETURN_CODE_FAILED, successReturnCodeFailed);
            requestModel.setBodyJsonString(DWGsonProvider.getGson().toJson(body));
            Map<String,String> header = new HashMap<>();
            header.put("digi-token", DWServiceContext.getContext().getToken());
            header.put("security-token", DWSecurityTokenUtil.generateSecurityToken(DWSecurityContext.getSecurityContext()));
            requestModel.setHeaderMap(header);
            //此處設定租戶ID
            requestModel.setTenantId("falconTest");
            return Invoker.invokeRestSync(requestModel);
        }
        else if(serviceId.equals("falcon.test.async.001"))
        {
            // Asynchronous branch: only the digi-token header is sent, the tenant is
            // falconTestAsync, and the same header map is passed again to invokeRestFasync
            // together with the callback id falcon.test.async.001-callback.
            RequestModel requestModel = new RequestModel();
            requestModel.setAppVer("crusc", "1.0");
            requestModel.setServiceProd("crusc");
            requestModel.setServiceName(serviceId);
            requestModel.setHostProd("crusc");
            Map<String,Object> body = new HashMap<>();
            if(failed == null)
                failed = false;
            body.put(EAI_INPUT_KEY_THROW_EXCEPTION, failed);
            body.put(EAI_INPUT_KEY_RETURN_CODE_FAILED, successReturnCodeFailed);
            requestModel.setBodyJsonString(DWGsonProvider.getGson().toJson(body));
            Map<String,String> header = new HashMap<>();
            header.put("digi-token", DWServiceContext.getContext().getToken());
            requestModel.setHeaderMap(header);
            //如要設定該筆request的模擬租戶ID，需從此處設置
            requestModel.setTenantId("falconTestAsync");
            return Invoker.invokeRestFasync(requestModel, "falcon.test.async.001-callback", header);
        }
        else if(serviceId.equals("falcon.test.async.00a")){
            // Starts the chained test: body, headers and tenant match the previous branch, only
            // the service name differs, and the same callback id falcon.test.async.001-callback is
            // passed.
            RequestModel requestModel = new RequestModel();
            requestModel.setAppVer("crusc", "1.0");
            requestModel.setServiceProd("crusc");
            requestModel.setServiceName(serviceId);
            requestModel.setHostProd("crusc");
            Map<String,Object> body = new HashMap<>();
            if(failed == null)
                failed = false;
            body.put(EAI_INPUT_KEY_THROW_EXCEPTION, failed);
            body.put(EAI_INPUT_KEY_RETURN_CODE_FAILED, successReturnCodeFailed);
            requestModel.setBodyJsonString(DWGsonProvider.getGson().toJson(body));
            Map<String,String> header = new HashMap<>();
            header.put("digi-token", DWServiceContext.getContext().getToken());
            requestModel.setHeaderMap(header);
            //如要設定該筆request的模擬租戶ID，需從此處設置
            requestModel.setTenantId("falconTestAsync");
            return Invoker.invokeRestFasync(requestModel, "falcon.test.async.001-callback", header);
        }
        return null;
    }

    @Override
    public Object postEAIIdempotent(String serviceId)
    {
        // Initializes the SDK, then asks MDCUtil.getApiIdempotency about serviceId under the
        // tenantId taken from the caller's profile; a profile without tenantId passes null.
        initEspSdk();
        return MDCUtil.getApiIdempotency(serviceId, (String)DWServiceContext.getContext().getProfile().get("tenantId"));
    }

    private boolean eaiServiceThrowException = false;
    /**
     * Call counter for postEAIService1, kept on the instance across requests; it drives the
     * every-third-call code below.
     */
    private int eaiServiceReturnCodeZeroNumber = 0;

    @Override
    public Object postEAIService1(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIService1 method invoked...");
        // Only the header names are logged, not their values, which keeps the digi-token out of
        // the log.
        log.info(">>> headers = "+(headers == null ? null : headers.keySet()));
        log.info(">>> messageBody = "+messageBody);

        // messageBody must not be null here. A Boolean true under throwException ends the call
        // with DWBusinessException before the counter moves, so failed calls do not shift the
        // every-third pattern.
        if(Boolean.TRUE.equals(messageBody.get(EAI_INPUT_KEY_THROW_EXCEPTION))) {
            throw new DWBusinessException("test eai service failed!");
        }
        Map<String, Object> data = new HashMap<>();
        data.put("dataKey2-1", "dataValue2-1");
        data.put("dataKey2-2", "dataValue2-2");

        eaiServiceReturnCodeZeroNumber++;
        // The counter value after the increment decides the code: calls 1 and 2 return 0, call 3
        // returns -1, calls 4 and 5 return 0 and call 6 returns -1 again.
        String code = eaiServiceReturnCodeZeroNumber % 3 == 0? "-1" : "0";
        // DWEAIResult receives the chosen code, 0, the text done and the data map; the service
        // code set below is independent of the first code, so a -1 result can still carry success.
        DWEAIResult result1 = new DWEAIResult(code, "0", "done", data);

        DigiSrvcode digiSrvcode = DigiSrvcode.success;
        //成功但返回碼為失敗。
        if(Boolean.TRUE.equals(messageBody.get(EAI_INPUT_KEY_RETURN_CODE_FAILED))){
            digiSrvcode = DigiSrvcode.failure;
        }
        result1.setDigiSrvcode(digiSrvcode);
        return result1;
    }

    @Override
    public Object postEAIAsyncService001(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncService001 method invoked...");
        // The work is a lambda handed to DWEAIFasyncResult, which decides when it runs. The task
        // copies the incoming digi-token into a digi-callback-token custom header, and a
        // throwException flag makes the task, not this method, throw DWRuntimeException.
        return new DWEAIFasyncResult(()-> {
            DWEAIFasyncTaskResult taskResult = new DWEAIFasyncTaskResult();
            taskResult.getCustomHeader().put("digi-callback-token", headers.get("digi-token"));

            log.info("postEAIAsyncService001 method async task invoked...");
            log.info(">>> headers = " + (headers == null ? null : headers.keySet()));
            log.info(">>> messageBody = " + messageBody);
            if (Boolean.TRUE.equals(messageBody.get(EAI_INPUT_KEY_THROW_EXCEPTION))) {
                throw new DWRuntimeException("test eai async service task failed!");
            }

            Map<String, Object> data = new HashMap<>();
            data.put("dataKey2-1", "dataValue2-1");
            data.put("dataKey2-2", "dataValue2-2");

            // The task result carries a fixed SQL code string and the two data entries under the
            // standard data parameter.
            taskResult.setSqlCode("postEAIAsyncService001-sql-code");
            taskResult.setParameterUnderStd_data(data);
            return taskResult;
        });
    }

    @Override
    public Object postEAIAsyncCallbackService001(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncCallbackService001 method invoked...");

        Map<String, Object> data = new HashMap<>();
        data.put("EAIAsyncCallbackService001-key-1", "EAIAsyncCallbackService001-value-1");
        data.put("EAIAsyncCallbackService001-key-2", "EAIAsyncCallbackService001-value-2");
        // The acknowledgement is an empty DWEAIResult whose only setting is the success service
        // code.
        DWEAIResult callbackReceivedResult = new DWEAIResult();
        callbackReceivedResult.setDigiSrvcode(DigiSrvcode.success);

        return callbackReceivedResult;
    }

    @Override
    public DWEAIFasyncChainResult postEAIAsyncService00a(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncService00a method invoked...");

        // Chain step one: returns a DWEAIFasyncChainResult whose task calls falcon.test.async.00b
        // asynchronously with callback id falcon.test.async.00a1-callback. The original incoming
        // headers, not the new digi-token map, go to invokeRestFasync, and any exception from that
        // call is wrapped in DWRuntimeException inside the task.
        DWEAIFasyncChainResult fasyncChainResult =  new DWEAIFasyncChainResult("000", "111", "service-a", new HashMap<>(), ()->{
            log.info("postEAIAsyncService00a method FasyncChainTask task invoked...");

            RequestModel requestModel = new RequestModel();
            requestModel.setAppVer("crusc", "1.0");
            requestModel.setServiceProd("crusc");
            requestModel.setServiceName("falcon.test.async.00b");
            requestModel.setHostProd("crusc");
            Map<String,Object> body = new HashMap<>();
            body.put("i am", "postEAIAsyncService00a");
            requestModel.setBodyJsonString(DWGsonProvider.getGson().toJson(body));
            Map<String,String> header = new HashMap<>();
            // The token is read from DWServiceContext inside the task, so it depends on the
            // context present when the task runs.
            header.put("digi-token", DWServiceContext.getContext().getToken());
            requestModel.setHeaderMap(header);
            //傳遞租戶ID
            requestModel.setTenantId("falconTestAsync");
            try {
                //需要將headers取出並傳遞
                Invoker.invokeRestFasync(requestModel, "falcon.test.async.00a1-callback", headers);
            } catch (Exception e) {
                throw new DWRuntimeException("postEAIAsyncService00a DWEAIFasyncChainResult failed", e);
            }
        });
        // The chain parameter 00aTo00b is attached after construction and before the result is
        // returned.
        fasyncChainResult.setChainParameter("00aTo00b", "00aTo00b Parameters");
        return fasyncChainResult;
    }

    @Override
    public DWEAIChainProgressResult postEAIAsyncService00a1Callback(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncService00a1Callback method invoked...");

        // Chain step two: this callback starts falcon.test.async.00c with callback id
        // falcon.test.async.00a2-callback, again forwarding the incoming headers, and answers with
        // a progress result carrying its own chain parameter. Unlike step one the call runs
        // directly in this method, so an exception from invokeRestFasync propagates to the caller.
        RequestModel requestModel = new RequestModel();
        requestModel.setAppVer("crusc", "1.0");
        requestModel.setServiceProd("crusc");
        requestModel.setServiceName("falcon.test.async.00c");
        requestModel.setHostProd("crusc");
        Map<String,Object> body = new HashMap<>();
        body.put("i am", "postEAIAsyncService00a");
        requestModel.setBodyJsonString(DWGsonProvider.getGson().toJson(body));
        Map<String,String> header = new HashMap<>();
        header.put("digi-token", DWServiceContext.getContext().getToken());
        requestModel.setHeaderMap(header);
        //傳遞租戶ID
        requestModel.setTenantId("falconTestAsync");
        //需要將headers取出並傳遞
        Invoker.invokeRestFasync(requestModel, "falcon.test.async.00a2-callback", headers);
        DWEAIChainProgressResult chainProgressResult = new DWEAIChainProgressResult("000", "111", "callback-a1", new HashMap<>());
        chainProgressResult.setChainParameter("callback00a1T000c", "callback00a1T000c parametere");

        return chainProgressResult;
    }

    @Override
    public DWEAIFasyncChainEndResult postEAIAsyncService00a2Callback(Map<String, String> headers, Map<String, Object> messageBody) throws Exception{
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncService00a2Callback method invoked...");

        // Chain end: the total result is passed as the last constructor argument of
        // DWEAIFasyncChainEndResult, alongside a two-argument callback lambda that only prints to
        // standard output.
        DWEAIChainTotalResult chainTotalResult = new DWEAIChainTotalResult("000", "111", "callback-a2 chainTotalResult", new HashMap<>());

        DWEAIFasyncChainEndResult fasyncChainEndResult = new DWEAIFasyncChainEndResult("000", "111", "falcon.test.async.00a2-callback",
                new HashMap<>(), (callbackHeaders, callbackMessageBody)->{
            System.out.println("callback4 callback");
        }, chainTotalResult);
        return fasyncChainEndResult;
    }

    @Override
    public DWEAIResult postEAIAsyncService00b(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncService00b method invoked...");
        // Same deferred pattern as postEAIAsyncService001, with one data entry and no SQL code in
        // the task result.
        return new DWEAIFasyncResult(()-> {
            DWEAIFasyncTaskResult taskResult = new DWEAIFasyncTaskResult();
            taskResult.getCustomHeader().put("digi-callback-token", headers.get("digi-token"));

            log.info("postEAIAsyncService00b method async task invoked...");
            log.info(">>> headers = " + (headers == null ? null : headers.keySet()));
            log.info(">>> messageBody = " + messageBody);
            if (Boolean.TRUE.equals(messageBody.get(EAI_INPUT_KEY_THROW_EXCEPTION))) {
                throw new DWRuntimeException("test eai async service task failed!");
            }

            Map<String, Object> data = new HashMap<>();
            data.put("postEAIAsyncService00b-key-1", "postEAIAsyncService00b-value-1");
            taskResult.setParameterUnderStd_data(data);
            return taskResult;
        });
    }

    @Override
    public DWEAIResult postEAIAsyncService00c(Map<String, String> headers, Map<String, Object> messageBody) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        log.info("postEAIAsyncService00c method invoked...");
        // Same deferred pattern again, with two data entries in the task result.
        return new DWEAIFasyncResult(()-> {
            DWEAIFasyncTaskResult taskResult = new DWEAIFasyncTaskResult();
            taskResult.getCustomHeader().put("digi-callback-token", headers.get("digi-token"));

            log.info("postEAIAsyncService00c method async task invoked...");
            log.info(">>> headers = " + (headers == null ? null : headers.keySet()));
            log.info(">>> messageBody = " + messageBody);
            if (Boolean.TRUE.equals(messageBody.get(EAI_INPUT_KEY_THROW_EXCEPTION))) {
                throw new DWRuntimeException("test eai async service task failed!");
            }

            Map<String, Object> data = new HashMap<>();
            data.put("postEAIAsyncService00c-key-1", "postEAIAsyncService00c-value-1");
            data.put("postEAIAsyncService00c-key-2", "postEAIAsyncService00c-value-2");
            taskResult.setParameterUnderStd_data(data);
            return taskResult;
        });
    }

    //endregion
    private DapLogService dapLogService = new DapLogService();
    /**
     * Set by initEspSdk after the SDK configuration calls return, and checked on every call to it.
     */
    boolean espLogInitialized = false;

    /**
     * Static so that the nested static DapLogDtoAnalyzerContext can log repeated entries through
     * it.
     */
    private static Log log = LogFactory.getLog(TestService.class);

    @Autowired
    private UsageIndicatorManager usageIndicatorManager;

    // code format: <prefix>-<updater>-<area>-<startIndex>-<maxUpdateCount>
    private DWServiceResult updateTaskCode(String code) throws Exception {
        // code is split on dashes, so it needs at least five parts, the area must not itself
        // contain a dash, and parts 3 and 4 must be integers. Example: x-2-07-100-50 selects
        // updater 2, table details_te_task_instance07, skips the first 100 data lines and updates
        // at most 50 rows.
        String[] parts = code.split("-");
        String area = parts[2];
        String tableName = "details_te_task_instance" + area;
        int startIndex = Integer.parseInt(parts[3]);
        int maxUpdateCount = Integer.parseInt(parts[4]);

        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> keyData = new LinkedHashMap<>();
        // keyData is put first into the LinkedHashMap so it leads the output; its start and end
        // task codes are added only after the loop, which still shows because the map holds the
        // same object.
        keyData.put("params", code);
        result.put("$key-data$", keyData);

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant filtering is disabled so the update matches rows regardless of tenant.
        option.setTenantEnabled(false);

        int i = 0;
        // The factory throws DWArgumentException before any file is opened when part 1 names no
        // updater.
        ITaskCodeUpdater taskCodeUpdater = TaskCodeUpdaterFactory.create(code);
        String resourceName = taskCodeUpdater.getResourceName();
        String startTaskCode = null;
        String endTaskCode = null;

        try {
            Gson gson = new Gson();
            int updateCount = 0;
            // The resource is looked up through the system class loader; getResourceAsStream
            // yields null when the name is not found.
            try (InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                // The header line is dropped before counting starts, so index 0 is the first data
                // line.
                if (taskCodeUpdater.skipFirstLine())
                    line = reader.readLine();

                // i counts every data line read and updateCount only the lines processed, so the
                // loop ends at end of file or once maxUpdateCount rows are done; a maxUpdateCount
                // of 0 updates nothing.
                for (; line != null && updateCount < maxUpdateCount; line = reader.readLine()) {
                    if (i >= startIndex) {
                        TaskCodeUpdateInfo updateInfo = taskCodeUpdater.digest(line);
                        String taskCode = updateInfo.taskCode;
                        System.out.println(String.format("%s - %s", taskCode, updateInfo.newFeature));
                        // startTaskCode is taken only when i equals startIndex, so it stays null
                        // when the file has fewer data lines than startIndex; endTaskCode tracks
                        // the latest processed line.
                        if (i == startIndex)
                            startTaskCode = taskCode;
                        endTaskCode = taskCode;

                        // The feature and task code go in as bind parameters while the table name
                        // is built from the area. Each update count is stored under its task code,
                        // so a repeated task code keeps its first position but shows the later
                        // count.
                        String sql = "update " + tableName
                                + " set feature=? where created_time > '2023-05-01 00' and task_code=?;";
                        result.put(taskCode, dao.update(option, sql, updateInfo.newFeature, taskCode));
                        updateCount++;
                    }
                    i++;
                }
            }
        } catch (IOException e) {
            // An IOException is only logged with the current index; rows already updated stay
            // updated and the partial result is still returned.
            log.error("failed! index=" + i, e);
        }

        keyData.put("startTaskCode", startTaskCode);
        keyData.put("endTaskCode", endTaskCode);
        return DWServiceResultBuilder.build(result);
    }

    private static class TaskCodeUpdaterFactory {
        private static ITaskCodeUpdater create(String code) throws Exception {
            // Part 1 of the code picks the updater, one of the digits 1 to 5; anything else raises
            // DWArgumentException.
            String updaterName = code.split("-")[1];
            if ("1".equalsIgnoreCase(updaterName))
                return new TaskCodeUpdater1();
            if ("2".equalsIgnoreCase(updaterName))
                return new TaskCodeUpdater2();
            if ("3".equalsIgnoreCase(updaterName))
                return new TaskCodeUpdater3();
            if ("4".equalsIgnoreCase(updaterName))
                return new TaskCodeUpdater4();
            if ("5".equalsIgnoreCase(updaterName))
                return new TaskCodeUpdater5();
            throw new DWArgumentException("code", "code part 1 value does not mapping any updater!");
        }
    }

    // each line is a JSON object holding the task code
    private static class TaskCodeUpdater1 implements ITaskCodeUpdater {
        private Gson gson = new Gson();

        @Override
        public TaskCodeUpdateInfo digest(String line) {
            // Each line must be one JSON object; taskCode is read from its taskCode member, which
            // must be a JSON string or the cast fails, and the whole unchanged line becomes the
            // new feature value.
            Map<String, Object> map = gson.fromJson(line, Map.class);
            TaskCodeUpdateInfo info = new TaskCodeUpdateInfo();
            info.taskCode = (String) map.get("taskCode");
            info.newFeature = line;
            return info;
        }

        @Override
        public String getResourceName() {
            return "taskcode_fixed_data.txt-";
        }
    }

    // CSV lines: appCode,taskCode,isvId with a header line
    private static class TaskCodeUpdater2 implements ITaskCodeUpdater {
        @Override
        public boolean skipFirstLine() {
            // These CSV resources start with a header line, which updateTaskCode skips before
            // counting data lines.
            return true;
        }

        @Override
        public TaskCodeUpdateInfo digest(String line) {
            // Columns are appCode, taskCode, isvId. Example: the line A01,T9,ISV3 gives taskCode
            // T9 and feature { "updater" : "2", "appCode" : "A01", "isvId" : "ISV3" }. A line with
            // fewer than three columns throws ArrayIndexOutOfBoundsException.
            String[] parts = line.split(",");
            TaskCodeUpdateInfo taskCodeUpdateInfo = new TaskCodeUpdateInfo();
            taskCodeUpdateInfo.taskCode = parts[1];
            String appCode = parts[0];
            String isv = parts[2];
            taskCodeUpdateInfo.newFeature = String.format("{ \"updater\" : \"2\", \"appCode\" : \"%s\", \"isvId\" : \"%s\" }",
                    appCode, isv);
            return taskCodeUpdateInfo;
        }

        @Override
        public String getResourceName() {
            return "taskcode_fixed_data2.txt-";
        }
    }

    /**
     * Updaters 3, 4 and 5 inherit skipFirstLine and digest from TaskCodeUpdater2 and change only
     * the resource name, so their feature JSON also records updater 2.
     */
    private static class TaskCodeUpdater3 extends TaskCodeUpdater2 {
        private TaskCodeUpdater3() {
            super();
        }

        @Override
        public String getResourceName() {
            return "taskcode_fixed_data3.txt";
        }
    }

    private static class TaskCodeUpdater4 extends TaskCodeUpdater2 {
        private TaskCodeUpdater4() {
            super();
        }

        @Override
        public String getResourceName() {
            return "taskcode_fixed_data4.txt";
        }
    }

    private static class TaskCodeUpdater5 extends TaskCodeUpdater2 {
        private TaskCodeUpdater5() {
            super();
        }

        @Override
        public String getResourceName() {
            return "taskcode_fixed_data5.txt";
        }
    }

    /**
     * Contract used by updateTaskCode: getResourceName names the resource, skipFirstLine says
     * whether a header precedes the data, and digest turns one data line into a task code and its
     * new feature value.
     */
    private interface ITaskCodeUpdater {
        default boolean skipFirstLine() {
            return false;
        }

        TaskCodeUpdateInfo digest(String line);

        String getResourceName();
    }

    /**
     * Holds what one line yields; updateTaskCode reads these private fields directly, which Java
     * allows within the enclosing class.
     */
    private static class TaskCodeUpdateInfo {
        private String taskCode;
        private String newFeature;
    }

    @Override
    public Object testHttpClientFailedToRespondIssue() throws Exception {
        // Posts to the local testDocumentid endpoint with a dwhttp.appid query parameter, reads
        // the body as UTF-8, closes the response, then parses the body as JSON into a Map for the
        // result.
        try {
            URIBuilder uriBuilder = new URIBuilder("http://localhost:8085/restful/service/CloudResources/ITestService/testDocumentid");
            uriBuilder.addParameter("dwhttp.appid", "sampleapp1");
            HttpPost post = new HttpPost(uriBuilder.build());
            HttpResponse response = httpClient.execute(post);
            String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
            ((CloseableHttpResponse) response).close();
            return DWServiceResultBuilder.build(DWGsonProvider.getGson().fromJson(entityString, Map.class));
        } catch (IOException e) {
            // The IOException is logged without its cause and rethrown unchanged; a
            // URISyntaxException from URIBuilder is not caught and leaves through the throws
            // clause.
            log.error("testHttpClientFailedToRespondIssue failed!");
            throw e;
        }
    }

    @Override
    public DWServiceResult postEvent(String consumerAppId) throws Exception {
        // Long.parseLong admits only a number into the kill statement; any other consumerAppId
        // throws NumberFormatException before SQL runs. Example: 42 yields kill 42.
        String killSql = String.format("kill %d", Long.parseLong(consumerAppId));
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Management fields and tenant filtering are off so the statement goes out without the
        // additions those options make.
        option.setManagementFieldEnabled(false);
        option.setTenantEnabled(false);
        dao.update(option, killSql);
        return DWServiceResultBuilder.build("done!");
    }

    @Override
    public DWServiceResult getEvent(int pageNumber, int pageSize) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        return DWServiceResultBuilder.build("ok");
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackForClassName = "Exception")
    public Object transactionTest(String projectNo, String duplicate) throws Exception {
        // Runs inside a transaction that joins an existing one or starts a new one;
        // rollbackForClassName Exception marks rollback for any thrown exception whose class name
        // contains Exception. The body does nothing beyond the authority check.
        AuthorizationUtils.checkDrarenorUserAuthority();
        return "ok";
    }

    @Override
    public Object testQueryInfo(DWQueryInfo queryInfo){
        AuthorizationUtils.checkDrarenorUserAuthority();
        // Returns the raw request header object held by the service context.
        return DWServiceContext.getContext().getRequestHeader();
    }

    //region 檔案處理

    @Override
    public Object listFile(String relativePath) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        // Paths are resolved against the run path from DWPathUtils; a null or empty relativePath
        // lists that base folder itself.
        String base = DWPathUtils.getRunPath();
        File targetFolder;

        if(relativePath == null || relativePath.isEmpty()){
            targetFolder = new File(base);
        }
        else
        {
            targetFolder = new File(base, relativePath);
        }

        // The target must be an existing directory, since File.listFiles returns null otherwise
        // and the stream call then fails.
        List<String> childFileList = Arrays.stream(targetFolder.listFiles()).map(file -> {
            if(file.isDirectory())
            {
                // Folders are listed by name with a [Folder] marker and no size.
                return String.format("%s [Folder]", file.getName());
            }

            Map<String,Object> data = new HashMap<>();
            // Files are sized through the usage-data map shape: the byte length under the
            // usage-amount column with unit byte, which UsageDataUtils converts in place, adding
            // the indicatorUnitName read back below.
            BigDecimal length = new BigDecimal(file.length());

            data.put("indicatorUnit", "byte");
            data.put(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT, length);

            UsageDataUtils.convertUnitAndAmountValue(Arrays.asList(data));
            // The file name is followed by one space, then the amount and unit name joined without
            // a space.
            return String.format("%s %s%s", file.getName(),
                    data.get(StandardStatsTableInfo.COLUMN_NAME_USAGE_AMOUNT),
                    data.get("indicatorUnitName"));
        }).collect(Collectors.toList());


        LinkedHashMap<String,Object> result = new LinkedHashMap<>();
        result.put("target folder", targetFolder.getAbsolutePath());
        result.put("list files", childFileList);

        return DWServiceResultBuilder.build(result);
    }

    @Override
    public Object getLoggerInfo() throws Exception {
        // Initializes the SDK, then reads the static dapLogLogger and dapLogLoggerInfo fields of
        // the SDK and app-side DapLogService classes by reflection; get(null) works because the
        // fields are static, and a renamed field throws NoSuchFieldException.
        initEspSdk();

        Map<String,Object> result = new LinkedHashMap<>();

        Map<String,Object> espLoggerInfo = new LinkedHashMap<>();
        //esp logger info

        Field dapLogLoggerField = DapLogService.class.getDeclaredField("dapLogLogger");
        dapLogLoggerField.setAccessible(true);
        Logger espLogger = (Logger)dapLogLoggerField.get(null);
        espLoggerInfo.put("instance", espLogger.toString());

        Field logLoggerInfoField = DapLogService.class.getDeclaredField("dapLogLoggerInfo");
        logLoggerInfoField.setAccessible(true);
        DapLogService.DynamicDapLogLoggerInfo loggerInfo = (DapLogService.DynamicDapLogLoggerInfo)logLoggerInfoField.get(null);
        espLoggerInfo.put("logger info", loggerInfo);
        result.put("esp logger", espLoggerInfo);

        //dap eai logger info
        Map<String,Object> dapEaiLoggerResult = new LinkedHashMap<>();
        dapLogLoggerField = com.drarenor.app.log.service.DapLogService.class.getDeclaredField("dapLogLogger");
        dapLogLoggerField.setAccessible(true);
        Logger dapEaiLogger = (Logger)dapLogLoggerField.get(null);
        dapEaiLoggerResult.put("instance", dapEaiLogger.toString());

        logLoggerInfoField = com.drarenor.app.log.service.DapLogService.class.getDeclaredField("dapLogLoggerInfo");
        logLoggerInfoField.setAccessible(true);
        com.drarenor.app.log.service.DapLogService.DynamicDapLogLoggerInfo dapEaiLoggerInfo =
                (com.drarenor.app.log.service.DapLogService.DynamicDapLogLoggerInfo)logLoggerInfoField.get(null);
        dapEaiLoggerResult.put("logger info", dapEaiLoggerInfo);
        result.put("dap eai logger", dapEaiLoggerResult);

        // Reference comparison: true only when both classes hold the very same Logger instance.
        result.put("two loggers are equals?", espLogger == dapEaiLogger);

        return result;
    }

    @Override
    @DWLogOperation
    public Object testLog() throws Exception {
        // Carries @DWLogOperation and runs one fixed insert with tenant filtering off; it always
        // returns null, so the outcome shows only in the database and any operation log.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        dao.update(option, "insert into ab111  (`abc`, `def`) VALUES (1, 2)");

        return null;
    }

    @Override
    public void testLock() throws Exception {

    }

    @Override
    public void testDocumentid() throws Exception {

    }

    @Override
    public Object analyzeESPDapLogs(String folderName) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();

        // folderName may name a single file, analyzed alone, or a directory whose regular files
        // ending in .log in any letter case are analyzed; a missing path throws before anything is
        // read.
        File file = new File(folderName);

        if(!file.exists())
            throw new Exception(file.getAbsolutePath() + " is not exist!");

        List<String> fileNameList;

        if(file.isFile()){
            fileNameList = Arrays.asList(file.getAbsolutePath());
        }
        else
        {
            fileNameList = Arrays.stream(file.listFiles(((dir, name) -> name.toLowerCase().endsWith(".log"))))
                    .filter(f -> f.isFile())
                    .map(f -> f.getAbsolutePath())
                    .collect(Collectors.toList());
        }

        AtomicReference<Integer> count = null;

        Map<String, Date> reqEarliestMap = new HashMap<>();

        // One analyzer context collects across all files, so request ids and duplicates are
        // matched between files, not just within one.
        DapLogDtoAnalyzerContext analyzerContext = new DapLogDtoAnalyzerContext();

        for (String fileName : fileNameList)
        {
            // Files are fed one at a time, so all entries of a file reach the context
            // consecutively; the context depends on this to keep its current-file record.
            analyzeESPDapLog(fileName, analyzerContext);
        }

        // Directory listing order is not fixed, so the per-file summaries are ordered afterwards
        // by their earliest platform time.
        analyzerContext.fileInfoList.sort(Comparator.comparing((DapLogFileInfo fileInfo) -> fileInfo.startTime));

        Map<String,Object> result = new LinkedHashMap<>();
        result.put("files", analyzerContext.fileSet);
        result.put("fileInfoList", analyzerContext.fileInfoList);
        // total req count is the number of distinct request ids seen across all files.
        result.put("duplicate count", analyzerContext.duplicateCount);
        result.put("total req count", analyzerContext.reqMap.size());

        return DWServiceResultBuilder.build(result);
    }

    @Override
    public Object analyzeESPDapLog(String fileName) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // The public single-file form passes no consumer, so the file is parsed line by line but
        // nothing is collected from it.
        return analyzeESPDapLog(fileName, null);
    }

    private Object analyzeESPDapLog(String fileName, Consumer<DapLogDtoLoaderContext> afterLoad) throws Exception {
        // Each line must be a JSON array of DapLogDto; the afterLoad consumer, when present, is
        // called once per array element with one shared, reused DapLogDtoLoaderContext, so it must
        // copy any value it keeps.
        AuthorizationUtils.checkDrarenorUserAuthority();

        File file = new File(fileName);

        if(!file.exists()){
            throw new Exception("fileName = " + fileName + " is not exist!");
        }

        if(file.isDirectory()){
            throw new Exception("fileName is directory!");
        }

        Gson gson = new Gson();
        List<Object> result = new ArrayList<>();

        try(BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String lineContent;
            // line is 1-based because it is incremented before each line is handled.
            int line = 0;

            Type logType = new TypeToken<List<DapLogDto>>(){}.getType();

            // Platform times arrive as epoch milliseconds in text; they become a Date and are
            // formatted in the JVM's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            DapLogDtoLoaderContext context = new DapLogDtoLoaderContext();
            context.fileName = fileName;

            String reqId;
            String platformTime;
            Date platformTimeDateObject;
            String stateCode;

            while ((lineContent = reader.readLine()) != null) {
                line++;
                List<DapLogDto> logs = gson.fromJson(lineContent, logType);
                // Values are reset per line, not per element, so an element without log entries
                // carries the time and state code of the previous element on the same line.
                reqId = null;
                platformTime = null;
                platformTimeDateObject = null;
                stateCode = null;

                for (DapLogDto dapLog : logs) {
                    reqId = dapLog.getReq_id();

                    if(dapLog.getLogs() != null && dapLog.getLogs().length > 0){
                        // Only the first entry of an element's logs array supplies time and state
                        // code; a platform_time that is not a number throws NumberFormatException
                        // and stops the whole file.
                        platformTimeDateObject = new Date(Long.parseLong(dapLog.getLogs()[0].getPlatform_time()));
                        platformTime = sdf.format(platformTimeDateObject);
                        stateCode = dapLog.getLogs()[0].getState_code();
                    }

                    context.reqId = reqId;
                    context.platformTime = platformTime;
                    context.platformTimeDateObject = platformTimeDateObject;
                    context.line = line;
                    context.stateCode = stateCode;

                    if(afterLoad != null){
                        afterLoad.accept(context);
                    }
                }
            }
        }
        return DWServiceResultBuilder.build(result);
    }

    /**
     * Per-file summary whose equality is by fileName, with a plain String equal to the name also
     * matching; this lets fileInfoList.contains find an existing entry through a new instance for
     * the same file.
     */
    public static class DapLogFileInfo{
        private String fileName = null;
        private int reqCount = 0;
        private int logCount = 0;
        private Date startTime = null;
        private Date endTime = null;

        public DapLogFileInfo(String fileName){
            this.fileName = fileName;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof String){
                return this.fileName.equals(obj);
            }
            else if(obj instanceof DapLogFileInfo){
                DapLogFileInfo target = (DapLogFileInfo)obj;
                return this.fileName.equals(target.fileName);
            }
            return false;
        }
    }

    /**
     * Brief record of one log element: equality uses only reqId and stateCode, so the same request
     * and state found on another line or in another file counts as a duplicate.
     */
    public static class DapLogDtoBriefInfo extends DapLogDto{
        private String fileName;
        private int line;
        private String reqId;
        private String stateCode;

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof DapLogDtoBriefInfo))
                return false;

            DapLogDtoBriefInfo target = (DapLogDtoBriefInfo)obj;

            return this.reqId.equals(target.reqId) && this.stateCode.equals(target.stateCode);
        }
    }
    /**
     * Consumer that builds the cross-file statistics; it keeps state between calls and relies on
     * all entries of one file arriving together.
     */
    public static class DapLogDtoAnalyzerContext implements Consumer<DapLogDtoLoaderContext>{

        private HashSet<String> fileSet = new HashSet<>();
        private List<DapLogFileInfo> fileInfoList = new ArrayList<>();
        private Map<String, List<DapLogDtoBriefInfo>> reqMap = new HashMap<>();
        private int duplicateCount = 0;
        private DapLogFileInfo currentAnalyzeFileInfo = null;

        @Override
        public void accept(DapLogDtoLoaderContext loaderContext) {
            fileSet.add(loaderContext.fileName);

            DapLogDtoBriefInfo briefInfo = new DapLogDtoBriefInfo();
            briefInfo.reqId = loaderContext.reqId;
            briefInfo.fileName = loaderContext.fileName;
            briefInfo.line = loaderContext.line;
            briefInfo.stateCode = loaderContext.stateCode;

            // A new DapLogFileInfo is made per entry only to test membership; the first entry of a
            // file adds it and makes it current, and later entries of that file keep using the
            // current one.
            DapLogFileInfo fileInfo = new DapLogFileInfo(loaderContext.fileName);
            if(!fileInfoList.contains(fileInfo))
            {
                currentAnalyzeFileInfo = fileInfo;
                fileInfoList.add(fileInfo);
            }

            currentAnalyzeFileInfo.logCount++;

            // Entries are grouped by request id; an empty list means the id has not been seen in
            // any file yet, so reqCount goes to the file where the id first appears.
            List<DapLogDtoBriefInfo> stateCodeList = reqMap.computeIfAbsent(loaderContext.reqId, key -> new ArrayList<>());
            if(stateCodeList.size() == 0){
                currentAnalyzeFileInfo.reqCount++;
            }

            if(stateCodeList.contains(briefInfo)){
                //發現重複
                DapLogDtoBriefInfo firstBriefInfo = stateCodeList.get(stateCodeList.indexOf(briefInfo));
                duplicateCount++;
                log.warn(String.format("Repeated! reqId=%s, stateCode=%s, record at [%s line.%s], duplicate at [%s line.%s]",
                        briefInfo.reqId,
                        briefInfo.stateCode,
                        new File(firstBriefInfo.fileName).getName(),
                        firstBriefInfo.line,
                        new File(briefInfo.fileName).getName(),
                        briefInfo.line));
            }
            else
            {
                stateCodeList.add(briefInfo);
            }
            // startTime and endTime track the earliest and latest platform time of the file; both
            // start from the first entry and are set again while they are still null.
            if(currentAnalyzeFileInfo.startTime == null)
            {
                currentAnalyzeFileInfo.startTime = loaderContext.platformTimeDateObject;
                currentAnalyzeFileInfo.endTime = loaderContext.platformTimeDateObject;
            }
            else
            {
                if(currentAnalyzeFileInfo.startTime.after(loaderContext.platformTimeDateObject))
                    currentAnalyzeFileInfo.startTime = loaderContext.platformTimeDateObject;

                if(currentAnalyzeFileInfo.endTime.before(loaderContext.platformTimeDateObject))
                    currentAnalyzeFileInfo.endTime = loaderContext.platformTimeDateObject;
            }
        }
    }

    /**
     * Carrier filled by analyzeESPDapLog for each element before it goes to the consumer; the same
     * instance is overwritten for the next element.
     */
    public static class DapLogDtoLoaderContext{
        private DapLogDto log;
        private String fileName;
        private int line;
        private String reqId;
        private String stateCode;
        private String platformTime;
        private Date platformTimeDateObject;
    }

    @Override
    public Object syncESPLogToLMC(String[] reqIdList) throws Exception {
        AuthorizationUtils.checkDrarenorUserAuthority();
        // Connection settings come from espLogDbUrl, espLogDbUserName and espLogDbPassword in the
        // Spring environment.
        String dbUrl = this.environment.getProperty("espLogDbUrl");
        String user = this.environment.getProperty("espLogDbUserName");
        String pwd = this.environment.getProperty("espLogDbPassword");

        String queryLogSQL = "select * from log where req_id=?";
        String queryMessageSQL = "select compressed_message from log_message where log_id=?";

        QueryRunner qr = new QueryRunner();
        // BeanListHandler with BasicRowProcessor fills ESPLogLMCPojo through its setters by
        // matching column names to property names, so a req_id column lands in setReq_id.
        BeanListHandler<ESPLogLMCPojo> beanListHandler=new BeanListHandler<>(ESPLogLMCPojo.class, new BasicRowProcessor());
        MapListHandler mapListHandler=new MapListHandler();
        List<ESPLogLMCPojo> logDataList = new ArrayList<>();

        for (int i = 0; i < reqIdList.length; i++) {
            // A new read connection is opened and closed for each request id, and that id's log
            // rows and their messages are loaded on it.
            try(Connection connection = JDBCUtils.getConnection(SyncFactory.RwType.READ, dbUrl, user, pwd)){
                List<ESPLogLMCPojo> reqLogDataList = qr.query(connection,
                        queryLogSQL,
                        beanListHandler, reqIdList[i]);

                for (ESPLogLMCPojo log : reqLogDataList) {
                    List<Map<String,Object>> messageDataList = qr.query(connection, queryMessageSQL, mapListHandler, log.id);
                    // A log row may have no message row, in which case compressed_message keeps
                    // its field default, or exactly one; more than one aborts the whole call with
                    // an exception.
                    if(messageDataList.size() > 0){
                        if(messageDataList.size() == 1){
                            log.setCompressed_message((byte[])messageDataList.get(0).get("compressed_message"));
                        }
                        else
                            throw new Exception("unexpected row count > 1!");
                    }
                }
                logDataList.addAll(reqLogDataList);
            }
        }

        // Decompression runs once after all ids are loaded, filling original_message on every row
        // before the list is returned.
        decompressionMessage(logDataList);

        return DWServiceResultBuilder.build(logDataList);
    }

    private void decompressionMessage(List<ESPLogLMCPojo> logDataList) throws Exception {
        // Each compressed_message is gunzipped in 16 KiB chunks into memory and stored as text
        // using the platform default charset; bytes that are not gzip make GZIPInputStream throw,
        // which ends the whole call.
        for (ESPLogLMCPojo log : logDataList) {
            try(ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(log.compressed_message)){
                try(GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream)){
                    try(ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
                        byte[] data = new byte[16384];
                        int nRead;
                        while ((nRead = gzipInputStream.read(data, 0, data.length)) != -1) {
                            outputStream.write(data, 0, nRead);
                        }

                        outputStream.flush();
                        String decompressionMessage = new String(outputStream.toByteArray());
                        log.setOriginal_message(decompressionMessage);
                    }
                }
            }
        }
    }

    private Object setLogToLMC(List<Map<String, Object>> logs, List<Map<String, Object>> logMessages) {
        return "done!";
    }

    public static class ESPLogLMCPojo
    {
        /**
         * Filled from the id column and used by syncESPLogToLMC as the log_id when looking up the
         * message row.
         */
        private transient Integer id;

        @SerializedName("reqId")
        private String req_id;
        @SerializedName("stateCode")
        private String state_code;
        @SerializedName("requestAp")
        private String request_ap;
        @SerializedName("requestApVersion")
        private String request_ap_version;
        @SerializedName("requestApIp")
        private String request_ap_ip;
        @SerializedName("requestApId")
        private String request_ap_id;
        @SerializedName("requestApUid")
        private String request_ap_uid;
        @SerializedName("requestApUser")
        private String request_ap_user;
        @SerializedName("requestTimestamp")
        private String request_timestamp;
        @SerializedName("serviceAp")
        private String service_ap;
        @SerializedName("serviceName")
        private String service_name;
        @SerializedName("serviceVersion")
        private String service_version;
        @SerializedName("messageSize")
        private String message_size;
        @SerializedName("platformTime")
        private Date platform_time;
        @SerializedName("standardTime")
        private Date standard_time;
        @SerializedName("dataKey")
        private String data_key;
        private String operation;
        @SerializedName("unionApIp")
        private String union_ap_ip;
        @SerializedName("logDisplayPriority")
        private String log_display_priority;
        @SerializedName("serviceDescription")
        private String service_description;
        @SerializedName("msgFormat")
        private String msg_format;
        @SerializedName("reqUnionIp")
        private String req_union_ip;
        @SerializedName("tenantId")
        private String tenant_id;
        private java.sql.Timestamp ts;
        @SerializedName("appId")
        private String app_id;
        /**
         * Starts as the bytes of {} and is replaced by setCompressed_message when a message row is
         * found.
         */
        @SerializedName("compressedMessage")
        private byte[] compressed_message = "{}".getBytes();

        private transient String original_message;

        /**
         * The getters and setters below are what BasicRowProcessor uses to fill the bean, so a
         * column without a matching setter is left unset.
         */
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getReq_id() {
            return req_id;
        }

        public void setReq_id(String req_id) {
            this.req_id = req_id;
        }

        public String getState_code() {
            return state_code;
        }

        public void setState_code(String state_code) {
            this.state_code = state_code;
        }

        public String getRequest_ap() {
            return request_ap;
        }

        public void setRequest_ap(String request_ap) {
            this.request_ap = request_ap;
        }

        public String getRequest_ap_version() {
            return request_ap_version;
        }

        public void setRequest_ap_version(String request_ap_version) {
            this.request_ap_version = request_ap_version;
        }

        public String getRequest_ap_ip() {
            return request_ap_ip;
        }

        public void setRequest_ap_ip(String request_ap_ip) {
            this.request_ap_ip = request_ap_ip;
        }

        public String getRequest_ap_id() {
            return request_ap_id;
        }

        public void setRequest_ap_id(String request_ap_id) {
            this.request_ap_id = request_ap_id;
        }

        public String getRequest_ap_uid() {
            return request_ap_uid;
        }

        public void setRequest_ap_uid(String request_ap_uid) {
            this.request_ap_uid = request_ap_uid;
        }

        public String getRequest_ap_user() {
            return request_ap_user;
        }

        public void setRequest_ap_user(String request_ap_user) {
            this.request_ap_user = request_ap_user;
        }

        public String getRequest_timestamp() {
            return request_timestamp;
        }

        public void setRequest_timestamp(String request_timestamp) {
            this.request_timestamp = request_timestamp;
        }

        public String getService_ap() {
            return service_ap;
        }

        public void setService_ap(String service_ap) {
            this.service_ap = service_ap;
        }

        public String getService_name() {
            return service_name;
        }

        public void setService_name(String service_name) {
            this.service_name = service_name;
        }

        public String getService_version() {
            return service_version;
        }

        public void setService_version(String service_version) {
            this.service_version = service_version;
        }

        public String getMessage_size() {
            return message_size;
        }

        public void setMessage_size(String message_size) {
            this.message_size = message_size;
        }

        public Date getPlatform_time() {
            return platform_time;
        }

        public void setPlatform_time(Date platform_time) {
            this.platform_time = platform_time;
        }

        public Date getStandard_time() {
            return standard_time;
        }

        public void setStandard_time(Date standard_time) {
            this.standard_time = standard_time;
        }

        public String getData_key() {
            return data_key;
        }

        public void setData_key(String data_key) {
            this.data_key = data_key;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public String getUnion_ap_ip() {
            return union_ap_ip;
        }

        public void setUnion_ap_ip(String union_ap_ip) {
            this.union_ap_ip = union_ap_ip;
        }

        public String getLog_display_priority() {
            return log_display_priority;
        }

        public void setLog_display_priority(String log_display_priority) {
            this.log_display_priority = log_display_priority;
        }

        public String getService_description() {
            return service_description;
        }

        public void setService_description(String service_description) {
            this.service_description = service_description;
        }

        public String getMsg_format() {
            return msg_format;
        }

        public void setMsg_format(String msg_format) {
            this.msg_format = msg_format;
        }

        public String getReq_union_ip() {
            return req_union_ip;
        }

        public void setReq_union_ip(String req_union_ip) {
            this.req_union_ip = req_union_ip;
        }

        public String getTenant_id() {
            return tenant_id;
        }

        public void setTenant_id(String tenant_id) {
            this.tenant_id = tenant_id;
        }

        public java.sql.Timestamp getTs() {
            return ts;
        }

        public void setTs(java.sql.Timestamp ts) {
            this.ts = ts;
        }

        public String getApp_id() {
            return app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public byte[] getCompressed_message() {
            return compressed_message;
        }

        public void setCompressed_message(byte[] compressed_message) {
            this.compressed_message = compressed_message;
        }

        public String getOriginal_message() {
            return original_message;
        }

        public void setOriginal_message(String original_message) {
            this.original_message = original_message;
        }
    }
    //endregion
}
