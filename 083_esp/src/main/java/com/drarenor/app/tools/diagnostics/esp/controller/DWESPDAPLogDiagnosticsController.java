/*
 * Exposes diagnostic REST endpoints under /dwx-diagnostics for reading and controlling DAP logging
 * in two copies of DapLogService: one loaded by name through DWApplicationClassLoader (the ESP SDK
 * copy) and one linked directly. Each handler that takes a token calls verifyToken before anything
 * else, then either delegates to DWESPDAPLogFileService or reaches the private static fields
 * dapLogLogger and dapLogLoggerInfo by reflection. The private helpers at the end resolve the SDK
 * class, its fields and its initLogger method for the handlers. Shared state is the JVM system
 * properties and those static fields, so initESPLogger, switchLoggerMode and updateSystemProperty
 * change what later log calls and getLoggerInfo see.
 */
package com.drarenor.app.tools.diagnostics.esp.controller;

import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.log.DWLoggerContext;
import com.drarenor.app.log.service.DapLogService;
import com.drarenor.app.tools.diagnostics.esp.service.DWAuthorizationService;
import com.drarenor.app.tools.diagnostics.esp.service.DWESPDAPLogFileService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ESP Log 诊断
 */
@RestController
@RequestMapping(path = DWESPDAPLogDiagnosticsController.BASE_PATH)
public class DWESPDAPLogDiagnosticsController {

    /**
     * Prefix for every handler path below; for example, the download handler answers at
     * /dwx-diagnostics/esp/download.
     */
    protected static final String BASE_PATH = "/dwx-diagnostics";

    /**
     * Used only for the progress messages written by getLoggerInfo and flushLog4jLog.
     */
    private static Log log = LogFactory.getLog(DWESPDAPLogDiagnosticsController.class);

    /**
     * Does the file listing and log analysis; the controller only checks the token and passes the
     * request through.
     */
    @Autowired
    private DWESPDAPLogFileService fileService;

    /**
     * Any exception thrown by verifyToken ends the request before the handler does anything else.
     */
    @Autowired
    private DWAuthorizationService authorizationService;

    /**
     * com.drarenor.athena.esp.sdk.dap.log.service.DapLogService$DynamicDapLogLoggerInfo
     */
    private static final String CLASS_NAME_ESP_SDK_DAP_LOGGER_INFO = "com.drarenor.athena.esp.sdk.dap.log.service.DapLogService$DynamicDapLogLoggerInfo";

    /**
     * com.drarenor.athena.esp.sdk.dap.log.service.DapLogService
     */
    private static final String CLASS_NAME_ESP_SDK_DAP_LOG_SERVICE = "com.drarenor.athena.esp.sdk.dap.log.service.DapLogService";


    /**
     * Streams one file as an attachment, but only when its normalized absolute path lies under the
     * run path that listFile works from.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/download", method = RequestMethod.GET)
    public ResponseEntity<Resource> download(
            @RequestParam(value = "token", required = false) String token,
            @RequestParam(value = "fileName", required = true) String fileName
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        // A relative fileName resolves against the process working directory, not against the run
        // path, before the check below.
        File file = new File(fileName);
        // only a file inside the run folder, the one listFile shows
        String base = DWPathUtils.getRunPath();
        // normalize() collapses "." and ".." first, so "logs/../../x" ends up outside base and is
        // refused; Path.startsWith compares whole name elements, so /run/app2 does not count as
        // inside /run/app.
        if (!file.toPath().toAbsolutePath().normalize().startsWith(Paths.get(base).toAbsolutePath().normalize())) {
            // A refused path ends the request with a plain Exception that names both paths.
            throw new Exception(file.getAbsolutePath() + " is not in " + base + "!");
        }

        // The stream is opened from the same fileName that passed the check above.
        final InputStreamResource resource = new InputStreamResource(new FileInputStream(fileName));
        HttpHeaders headers = new HttpHeaders();
        // file.getName() keeps only the last path element, so "logs/app.log" is offered for saving
        // as "app.log".
        headers.add("Content-disposition", "attachment;filename=" + file.getName());
        // Lets cross-origin scripts, which @CrossOrigin("*") admits, read Content-Disposition and
        // so learn the file name.
        headers.add("Access-Control-Expose-Headers", "Content-Disposition");
        // The content length is the file size at the moment the response is built.
        return ResponseEntity
                .ok()
                .headers(headers)
                .contentLength(file.length())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }

    /**
     * relativePath may be null when omitted; the service's result is returned as-is for Spring to
     * serialize.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/listFile", method = RequestMethod.GET)
    public Object listFile(
            @RequestParam(value = "token", required = false) String token,
            @RequestParam(value = "relativePath", required = false) String relativePath
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        return this.fileService.listFile(relativePath);

    }

    /**
     * Spring binds the DWAnalyzeOption fields from query parameters by name, and the token is read
     * from that object.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/analyzeDrarenorLogs", method = RequestMethod.GET)
    public Object analyzeDrarenorLogs(DWESPDAPLogFileService.DWAnalyzeOption analyzeOption) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(analyzeOption.getToken());

        Object serverResult = this.fileService.analyzeDrarenorLogs(analyzeOption);

        // Returns a JSON string built by DWGsonProvider's Gson rather than letting Spring
        // serialize the object, so the output follows that Gson's settings.
        return DWGsonProvider.getGson().toJson(serverResult);
    }

    /**
     * Same flow as analyzeDrarenorLogs, but for the ESP DAP logs.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/analyzeESPDapLogs", method = RequestMethod.GET)
    public Object analyzeESPDapLogs(DWESPDAPLogFileService.DWAnalyzeOption analyzeOption) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(analyzeOption.getToken());

        Object serverResult = this.fileService.analyzeESPDapLogs(analyzeOption);

        return DWGsonProvider.getGson().toJson(serverResult);
    }

    /**
     * Writes two test entries sharing one req_id: the first through the ESP SDK copy's logger, the
     * second 200 ms later through the directly linked copy's logger. The returned UUID lets the
     * caller search for both entries.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/ESPDapLog", method = RequestMethod.POST)
    public Object writeESPDapLog() throws Exception {

        // Used as platform_time of the first entry.
        long curTimestamp = System.currentTimeMillis();
        // One UUID is shared by both entries, so both carry the same req_id.
        UUID uuid = UUID.randomUUID();
        // First entry: state_code D00 with the current time as platform_time.
        String msg = "[{" + "\"time\":0,\"req_id\":\"" + uuid.toString() + "\",\"request\":{\"ap_name\":\"crusc\",\"version\":null,\"ip\":null,\"id\":null,\"uid\":\"\",\"ap_user\":null,\"timestamp\":\"1695880868671\"},\"service\":{\"ap_name\":\"crusc\",\"version\":\"\",\"ip\":\"\",\"id\":\"\",\"uid\":\"\",\"tenant_id\":\"falconTest\",\"service_name\":\"falcon.test.001\"},\"logs\":[{\"state_code\":\"D00\",\"platform_time\":\""+curTimestamp+"\",\"data_key\":\"\",\"log_display_priority\":\"1\",\"url\":\"http://crusc//eai\",\"headers\":{\"security-token\":\"SECURITY_TOKEN_PLACEHOLDER\",\"digi-token\":\"DIGI_TOKEN_PLACEHOLDER\",\"digi-reqid\":\"c42216c1-22b4-4c69-8a81-300af0d7d976\"},\"body\":\"H4sIAAAAAAAAAKtWKi5NTk4tLg5KLSktynPOT0l1S8zMSU1RskpLzClO1VEqySjKL3etSE4tKMnMz4MK1wIA1jKIyDgAAAA\\u003d\"}]" +
                "}]";


        // If the SDK field is still null because initLogger has not run, the info call below
        // throws NullPointerException.
        Logger espLogger = (Logger) this.getEspSdkDapLogServiceStaticFieldValue("dapLogLogger");
        espLogger.info(msg);

        // Sets the second entry's platform_time at least 200 ms after the first, so the two
        // entries are apart in time.
        Thread.sleep(200);

        // Fresh time for the second entry.
        curTimestamp = System.currentTimeMillis();
        // Same entry as above except for state_code 019 and the new platform_time.
        msg = "[{" + "\"time\":0,\"req_id\":\"" + uuid.toString() + "\",\"request\":{\"ap_name\":\"crusc\",\"version\":null,\"ip\":null,\"id\":null,\"uid\":\"\",\"ap_user\":null,\"timestamp\":\"1695880868671\"},\"service\":{\"ap_name\":\"crusc\",\"version\":\"\",\"ip\":\"\",\"id\":\"\",\"uid\":\"\",\"tenant_id\":\"falconTest\",\"service_name\":\"falcon.test.001\"},\"logs\":[{\"state_code\":\"019\",\"platform_time\":\""+curTimestamp+"\",\"data_key\":\"\",\"log_display_priority\":\"1\",\"url\":\"http://crusc//eai\",\"headers\":{\"security-token\":\"SECURITY_TOKEN_PLACEHOLDER\",\"digi-token\":\"DIGI_TOKEN_PLACEHOLDER\",\"digi-reqid\":\"c42216c1-22b4-4c69-8a81-300af0d7d976\"},\"body\":\"H4sIAAAAAAAAAKtWKi5NTk4tLg5KLSktynPOT0l1S8zMSU1RskpLzClO1VEqySjKL3etSE4tKMnMz4MK1wIA1jKIyDgAAAA\\u003d\"}]" +
                "}]";

        // Static fields belong to each loaded Class object, so this read and the one through
        // DWApplicationClassLoader are separate fields whenever the two loaders yield separate
        // classes.
        Field dapLogLoggerField = DapLogService.class.getDeclaredField("dapLogLogger");
        dapLogLoggerField.setAccessible(true);
        Logger dapEaiLogger = (Logger) dapLogLoggerField.get(null);
        dapEaiLogger.info(msg);

        // The same req_id that both log entries carry.
        return uuid.toString();
    }

    /**
     * Describes each copy's logger and loggerInfo side by side. Identity hashes for the logger,
     * its context, parent and appenders let the caller tell whether two references are the same
     * object.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/loggerInfo", method = RequestMethod.GET)
    public Object getLoggerInfo(
            @RequestParam(value = "token", required = false) String token
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are
        // added.
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> espLogQueryResult = new LinkedHashMap<>();

        Logger espLogger = (Logger) this.getEspSdkDapLogServiceStaticFieldValue("dapLogLogger");
        if ( espLogger == null ) {
            espLogQueryResult.put("instance", null);
        } else {
            // System.identityHashCode is used rather than hashCode, so equal-looking objects can
            // still be told apart as instances.
            espLogQueryResult.put("instance", espLogger.toString() + " - hash=" + System.identityHashCode(espLogger));
            // Can be compared with the "DWLoggerContext.getContext() hash" entry to see whether
            // the logger belongs to that context.
            espLogQueryResult.put("context hash", System.identityHashCode(espLogger.getContext()));

            espLogQueryResult.put("parent", espLogger.getParent() == null ? null : espLogger.getParent().toString() + " - hash=" + System.identityHashCode(espLogger.getParent()));
            // One key per appender, named after it; an appender named A gives "appender-A" with
            // its class, lifecycle state and identity hash.
            for ( Map.Entry<String, Appender> item : espLogger.getAppenders().entrySet() ) {
                espLogQueryResult.put("appender-" + item.getKey(), item.getValue().getClass().getName() + " - state=" + item.getValue().getState() + " - hash=" + System.identityHashCode(item.getValue()));
            }
        }

        // The SDK copy's loggerInfo is kept as Object because its class is only reachable by name;
        // Gson serializes it by reflection.
        Object loggerInfo = this.getEspSdkDapLogServiceStaticFieldValue("dapLogLoggerInfo");
        espLogQueryResult.put("logger info", loggerInfo);
        espLogQueryResult.put("class name", loggerInfo == null ? null : loggerInfo.getClass().getName());

        Map<String, Object> dapEaiLogQueryResult = new LinkedHashMap<>();
        // The same field read on the directly linked DapLogService.
        Field dapLogLoggerField = DapLogService.class.getDeclaredField("dapLogLogger");
        dapLogLoggerField.setAccessible(true);
        Logger dapEaiLogger = (Logger)dapLogLoggerField.get(null);
        if ( dapEaiLogger == null ) {
            dapEaiLogQueryResult.put("instance", null);
        } else {
            dapEaiLogQueryResult.put("instance", dapEaiLogger.toString() + " - hash=" + System.identityHashCode(dapEaiLogger));
            dapEaiLogQueryResult.put("context hash", System.identityHashCode(dapEaiLogger.getContext()));

            dapEaiLogQueryResult.put("parent", dapEaiLogger.getParent() == null ? null : dapEaiLogger.getParent().toString() + " - hash=" + System.identityHashCode(dapEaiLogger.getParent()));
            for ( Map.Entry<String, Appender> item : dapEaiLogger.getAppenders().entrySet() ) {
                dapEaiLogQueryResult.put("appender-" + item.getKey(), item.getValue().getClass().getName() + " - state=" + item.getValue().getState() + " - hash=" + System.identityHashCode(item.getValue()));
            }
        }

        Field logLoggerInfoField = DapLogService.class.getDeclaredField("dapLogLoggerInfo");
        logLoggerInfoField.setAccessible(true);
        // This cast is to the compile-time type DapLogService.DynamicDapLogLoggerInfo, which only
        // the directly linked copy is read as.
        DapLogService.DynamicDapLogLoggerInfo dapEaiLoggerInfo = (DapLogService.DynamicDapLogLoggerInfo) logLoggerInfoField.get(null);
        dapEaiLogQueryResult.put("logger info", dapEaiLoggerInfo);
        dapEaiLogQueryResult.put("class name", dapEaiLoggerInfo == null ? null : dapEaiLoggerInfo.getClass().getName());


        result.put("esp logger info", espLogQueryResult);
        result.put("dap eai logger info", dapEaiLogQueryResult);

        // Reference comparison: true only when both static fields hold the same Logger instance.
        result.put("two loggers are equals?", espLogger == dapEaiLogger);
        result.put("DWLoggerContext.getContext() hash", System.identityHashCode(DWLoggerContext.getContext()));

        log.info("DWESPDAPLogDiagnosticsController.getLoggerInfo method completed!");

        // Gson string output, as in the analyze handlers.
        return DWGsonProvider.getGson().toJson(result);
    }

    /**
     * Records the value before and after the change. Omitting propertyValue removes the key; for
     * example, key espDapLogIsLoggerMode with no value gives null as the after value.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/systemProperty", method = RequestMethod.PUT)
    public Object updateSystemProperty(
            @RequestParam(value = "token", required = false) String token,
            @RequestParam("propertyKey") String propertyKey,
            @RequestParam(value = "propertyValue", required = false) String propertyValue
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("update key", propertyKey);
        result.put("update value", propertyValue);
        result.put("before update value is", System.getProperty(propertyKey));

        // System.setProperty throws NullPointerException for a null value, so a missing value is
        // handled by removing the key instead.
        if ( propertyValue == null ) {
            System.getProperties().remove(propertyKey);
        } else {
            System.setProperty(propertyKey, propertyValue);
        }

        result.put("after update value is", System.getProperty(propertyKey));

        // Returned as a map for Spring to serialize, unlike the handlers that return Gson strings.
        return result;
    }

    /**
     * Sets espDapLogIsLoggerMode to true, optionally clears both cached loggers, and runs
     * initLogger on the SDK copy and then on the direct copy, both with DWLoggerContext's context.
     * An absent forceInit is bound as false because the parameter is a primitive boolean.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/initLogger", method = RequestMethod.POST)
    public Object initESPLogger(
            @RequestParam(value = "token", required = false) String token,
            @RequestParam(value = "forceInit", required = false) boolean forceInit
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        // Set before both initLogger calls, so it is already in place when they run.
        System.setProperty("espDapLogIsLoggerMode", Boolean.TRUE.toString());

        if ( forceInit == true ) {
            // forceInit clears dapLogLogger in both copies before they are initialised again.
            this.setEspSdkDapLogServiceStaticFieldValue("dapLogLogger", null);

            Field dapLogLoggerField = DapLogService.class.getDeclaredField("dapLogLogger");
            dapLogLoggerField.setAccessible(true);
            dapLogLoggerField.set(null, null);
        }

        // The SDK copy is initialised first and the directly linked copy second.
        this.invokeEspSdkDapLogServiceInitLoggerMethod();

        DapLogService.initLogger(DWLoggerContext.getContext());

        // Reuses getLoggerInfo, which checks the same token again before reporting the new state.
        return this.getLoggerInfo(token);
    }

    /**
     * Walks every logger in DWLoggerContext's context and collects the distinct output-stream
     * appenders by name. It records file details for the rolling ones, then flushes each
     * appender's manager once.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/flushLog", method = RequestMethod.POST)
    public Object flushLog4jLog(
            @RequestParam(value = "token", required = false) String token
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        Map<String, Object> info = new LinkedHashMap<>();
        List<String> rollingFileAppenderInfoList = new ArrayList<>();

        Map<String, AbstractOutputStreamAppender> map = new HashMap<>();

        LoggerContext context = DWLoggerContext.getContext();
        for(Logger logger : context.getLoggers()) {
            Collection<Appender> appenders = logger.getAppenders().values();
            for(Appender appender : appenders) {
                if(appender instanceof AbstractOutputStreamAppender) {
                    // One appender can hang off many loggers; keying by name lists and flushes
                    // each one once, keeping the first appender seen for each name.
                    if(map.containsKey(appender.getName())) {
                        continue;
                    }

                    map.put(appender.getName(), (AbstractOutputStreamAppender) appender);

                    // RollingFileAppender is itself an AbstractOutputStreamAppender, so this check
                    // is only reached for appenders already collected above.
                    if ( appender instanceof RollingFileAppender ) {
                        RollingFileAppender rollingFileAppender = (RollingFileAppender) appender;

                        rollingFileAppenderInfoList.add(
                                String.format("name=%s, file=%s, layout=%s",
                                        rollingFileAppender.getName(),
                                        rollingFileAppender.getFileName(),
                                        rollingFileAppender.getLayout()
                                )
                        );
                    }
                }
            }
        }

        for ( Map.Entry<String, AbstractOutputStreamAppender> item : map.entrySet() ) {
            log.info("try to flush appender name=" + item.getKey());
            // Flushing the manager pushes its buffered bytes to the underlying stream or file.
            item.getValue().getManager().flush();
        }

        // keySet of a HashMap, so the names come back in no set order.
        info.put("appenders", map.keySet());
        info.put("rolling file appenders", rollingFileAppenderInfoList);

        log.info("DWESPDAPLogDiagnosticsController.flushLog4jLog method completed!");

        return info;
    }

    /**
     * Writes loggerMode into the isLoggerMode field of both loggerInfo objects and returns both
     * objects. An absent loggerMode is bound as false because the parameter is a primitive
     * boolean.
     */
    @CrossOrigin("*")
    @RequestMapping(path = "/esp/loggerMode", method = RequestMethod.PUT)
    public Object switchLoggerMode(
            @RequestParam(value = "token", required = false) String token,
            @RequestParam(value = "loggerMode", required = false) boolean loggerMode
    ) throws Exception {

        // 验证token
        this.authorizationService.verifyToken(token);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("switch to loggerMode", loggerMode);

        // The SDK copy is reached through DWApplicationClassLoader, by class name.
        Class<?> espSdkDapLogServiceClazz = this.getEspSdkClass(DWESPDAPLogDiagnosticsController.CLASS_NAME_ESP_SDK_DAP_LOG_SERVICE);
        Field logLoggerInfoField = this.getField(espSdkDapLogServiceClazz, "dapLogLoggerInfo");
        logLoggerInfoField.setAccessible(true);
        // A static field, so the read uses a null receiver.
        Object loggerInfo = logLoggerInfoField.get(null);

        Class<?> espSdkDapLoggerInfoClazz = this.getEspSdkClass(DWESPDAPLogDiagnosticsController.CLASS_NAME_ESP_SDK_DAP_LOGGER_INFO);
        Field isLoggerModeField = this.getField(espSdkDapLoggerInfoClazz, "isLoggerMode");
        isLoggerModeField.setAccessible(true);
        // Field.set on an instance field throws NullPointerException if loggerInfo is null.
        isLoggerModeField.set(loggerInfo, loggerMode);

        result.put("esp logger info", loggerInfo);


        // The same change on the directly linked copy, this time through its compile-time class.
        logLoggerInfoField = DapLogService.class.getDeclaredField("dapLogLoggerInfo");
        logLoggerInfoField.setAccessible(true);
        DapLogService.DynamicDapLogLoggerInfo dapEaiLoggerInfo = (DapLogService.DynamicDapLogLoggerInfo) logLoggerInfoField.get(null);
        isLoggerModeField = DapLogService.DynamicDapLogLoggerInfo.class.getDeclaredField("isLoggerMode");
        isLoggerModeField.setAccessible(true);
        isLoggerModeField.set(dapEaiLoggerInfo, loggerMode);

        result.put("dap eai logger info", dapEaiLoggerInfo);

        return DWGsonProvider.getGson().toJson(result);
    }


    /**
     * 通过DWApplicationClassLoader加载esp-sdk-dap-log-{version}.jar内的class
     */
    private Class getEspSdkClass(String className) throws ClassNotFoundException {
        // Loads by name through the DWApplicationClassLoader singleton; a ClassNotFoundException
        // propagates to the calling handler.
        Class<?> espSdkClass = DWApplicationClassLoader.getInstance().loadClass(className);

        return espSdkClass;
    }

    /**
     * Resolves a field of the SDK DapLogService and makes it accessible, so that private statics
     * can be read or written.
     */
    private Field getEspSdkDapLogServiceField(String fieldName) throws ClassNotFoundException, NoSuchFieldException {
        Class<?> espSdkDapLogServiceClazz = this.getEspSdkClass(DWESPDAPLogDiagnosticsController.CLASS_NAME_ESP_SDK_DAP_LOG_SERVICE);
        Field field = this.getField(espSdkDapLogServiceClazz, fieldName);
        field.setAccessible(true);
        return field;
    }

    /**
     * A null receiver reads the static value; this works only for static fields.
     */
    private Object getEspSdkDapLogServiceStaticFieldValue(String staticFieldName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Field field = this.getEspSdkDapLogServiceField(staticFieldName);
        return field.get(null);
    }

    /**
     * Writes a static field of the SDK copy, with a null receiver.
     */
    private void setEspSdkDapLogServiceStaticFieldValue(String staticFieldName, Object value) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Field field = this.getEspSdkDapLogServiceField(staticFieldName);
        field.set(null, value);
    }

    /**
     * Calls the SDK copy's initLogger(LoggerContext) with DWLoggerContext's context; anything
     * initLogger throws comes back wrapped in InvocationTargetException.
     */
    private void invokeEspSdkDapLogServiceInitLoggerMethod() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> espSdkDapLogServiceClazz = this.getEspSdkClass(DWESPDAPLogDiagnosticsController.CLASS_NAME_ESP_SDK_DAP_LOG_SERVICE);
        // The lookup matches only if the SDK class's parameter type is the same LoggerContext
        // class object that this class sees.
        Method method = espSdkDapLogServiceClazz.getDeclaredMethod("initLogger", org.apache.logging.log4j.core.LoggerContext.class);
        method.setAccessible(true);

        method.invoke(null, DWLoggerContext.getContext());

    }

    /**
     * getDeclaredField searches only the given class, not its superclasses, so the field must be
     * declared directly on that class.
     */
    private Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        return field;
    }
}
