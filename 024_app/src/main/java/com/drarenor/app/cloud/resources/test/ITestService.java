/*
 * Declares a test service contract on top of DWService. Its methods cover EAI services and
 * callbacks, events, transactions, query info, server-sent events, ESP log handling, listing
 * files, loggers, locks and document ids. Methods marked @EAIService or @EAICallback are bound to
 * the id string they carry, and a few methods also carry @AllowAnonymous.
 */
package com.drarenor.app.cloud.resources.test;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWEAIChainProgressResult;
import com.drarenor.app.service.DWEAIFasyncChainEndResult;
import com.drarenor.app.service.DWEAIFasyncChainResult;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.app.service.eai.EAICallback;
import com.drarenor.app.service.eai.EAIService;

import java.util.Map;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface ITestService extends DWService {

    @EAIService(id = "test1")
    Object eai1();

    @EAIService(id = "test2")
    Object eai2();

    /**
     * The callback ids "testcallback1" and "testcallback1.1" differ only by the suffix, and each
     * one is bound to its own method.
     */
    @EAICallback(id = "testcallback1")
    Object eaiCallback1();

    @EAICallback(id = "testcallback1.1")
    Object eaiCallback11();

    /**
     * Only postEvent and getEvent declare DWServiceResult; the other non-void methods return a
     * plain Object or a typed EAI result.
     */
    DWServiceResult postEvent(String masterId) throws Exception;

    @AllowAnonymous
    Object testHttpClientFailedToRespondIssue() throws Exception;

    DWServiceResult getEvent(int pageIndex, int pageSize) throws Exception;

    Object transactionTest(String domain, String functionId) throws Exception;

    @AllowAnonymous
    Object testQueryInfo(DWQueryInfo query);

    /**
     * Returns Spring's SseEmitter, which sends server-sent events to the client asynchronously
     * after the method has returned.
     */
    SseEmitter testSseEmitter() throws Exception;

    @AllowAnonymous
    Object getResetLogCount() throws Exception;

    @AllowAnonymous
    Object getEspTestingLog(Integer gap) throws Exception;

    Object getEspTestingLog2(Integer gap) throws Exception;

    Object postEspTestingLog(Integer gap) throws Exception;

    Object postEAIService(String serviceId, Boolean failed, Boolean successReturnCodeFailed) throws Exception;

    Object postEAIIdempotent(String idempotencyKey);

    /**
     * Each falcon service method takes the header and body as separate maps, and the async 001
     * service has a callback id formed by adding "-callback" to its service id.
     */
    @EAIService(id = "falcon.test.001")
    Object postEAIService1(Map<String, String> header,Map<String, Object> body) throws Exception;

    @EAIService(id = "falcon.test.async.001")
    Object postEAIAsyncService001(Map<String, String> header,Map<String, Object> body) throws Exception;

    @EAICallback(id = "falcon.test.async.001-callback")
    Object postEAIAsyncCallbackService001(Map<String, String> header,Map<String, Object> body) throws Exception;

    /**
     * The three 00a methods each have a distinct return type: this chain result, a chain progress
     * result for the 00a1 callback and a chain end result for the 00a2 callback.
     */
    @EAIService(id = "falcon.test.async.00a")
    DWEAIFasyncChainResult postEAIAsyncService00a(Map<String, String> header, Map<String, Object> body) throws Exception;

    @EAICallback(id = "falcon.test.async.00a1-callback")
    DWEAIChainProgressResult postEAIAsyncService00a1Callback(Map<String, String> header,Map<String, Object> body) throws Exception;

    @EAICallback(id = "falcon.test.async.00a2-callback")
    DWEAIFasyncChainEndResult postEAIAsyncService00a2Callback(Map<String, String> header,Map<String, Object> body) throws Exception;

    /**
     * Services 00b and 00c return a plain Object, unlike 00a, and no callbacks are declared for
     * them.
     */
    @EAIService(id = "falcon.test.async.00b")
    Object postEAIAsyncService00b(Map<String, String> header,Map<String, Object> body) throws Exception;

    @EAIService(id = "falcon.test.async.00c")
    Object postEAIAsyncService00c(Map<String, String> header,Map<String, Object> body) throws Exception;

    Object syncESPLogToLMC(String[] fileNames) throws Exception;

    Object analyzeESPDapLogs(String subDapName) throws Exception;

    Object analyzeESPDapLog(String filename) throws Exception;

    Object listFile(String dirPath) throws Exception;

    Object getLoggerInfo() throws Exception;

    Object testLog() throws Exception;

    /**
     * Both testLock and testDocumentid return nothing, so the caller sees only success or a thrown
     * exception.
     */
    void testLock() throws Exception;

    @AllowAnonymous
    void testDocumentid() throws Exception;
}
