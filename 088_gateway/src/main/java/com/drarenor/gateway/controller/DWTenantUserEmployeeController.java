/*
 * Handles two tenant callbacks, a user joining a tenant and an employee being disabled, in the
 * same way. Each handler reads the request body into a parameter map, wraps it in the matching
 * event type and publishes it through the shared event context, which returns one result per
 * listener. The shared builder either throws when any listener failed or returns a 200 response
 * whose body passes through the global result handler and whose headers come from the current
 * service context.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWEvent;
import com.drarenor.gateway.event.DWEventContext;
import com.drarenor.gateway.event.DWEventProcessResult;
import com.drarenor.gateway.event.DWTenantEmployeeDisabledEvent;
import com.drarenor.gateway.event.DWTenantUserJoinedEvent;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

/**
 * 租户使用者加入与员工
 * 停用的Controller
 */
@RestController
public class DWTenantUserEmployeeController {

    /**
     * Dispatches each published event to its listeners and collects one processing result from
     * each of them.
     */
    @Autowired
    private DWEventContext dwEventContext;

    private static Log log = LogFactory.getLog(DWTenantUserEmployeeController.class);

    /**
     * 使用者加入租户时的入字地址
     * @return 处理结果
     */
    public Object onUserJoined() throws Exception //NOSONAR
    {
        //参数拆解
        Map<String, Object> parameters = parseParameters();

        //组合事件
        DWTenantUserJoinedEvent joinedEvent = new DWTenantUserJoinedEvent(this, parameters);

        //触发
        List<DWEventProcessResult<DWTenantUserJoinedEvent>> resultList = dwEventContext.publishEvent(joinedEvent);
        
        //组合回传结果
        return buildStandardResult(resultList);
    }

    /**
     * 员工停用时的入字地址
     * @return 处理结果
     */
    public Object onEmployeeDisabled() throws Exception//NOSONAR
    {
        //参数拆解
        Map<String, Object> parameters = parseParameters();

        //组合事件
        DWTenantEmployeeDisabledEvent disabledEvent = new DWTenantEmployeeDisabledEvent(this, parameters);

        //触发
        List<DWEventProcessResult<DWTenantEmployeeDisabledEvent>> resultList = dwEventContext.publishEvent(disabledEvent);

        //组合回传结果
        return buildStandardResult(resultList);
    }

    /**
     * 拆解Request参数
     */
    private Map<String, Object> parseParameters() throws IOException {
        // The raw body is decoded as UTF-8 text and handed to DWDefaultParameters, and its
        // parameter map is what both handlers put into their events.
        HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
        String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
        DWDefaultParameters parameters = new DWDefaultParameters(body);
        return parameters.getPararmeters();
    }

    /**
     * 组合回传结果
     */
    private <E extends DWEvent> ResponseEntity<Object> buildStandardResult(List<DWEventProcessResult<E>> resultList) //NOSONAR
            throws Exception
    {
        DWResultHandler handler = DWResultHandlerList.getInstance();
        // Success is true only when no result reports failure, so an empty list, where no listener
        // ran, still counts as success.
        boolean success = !resultList.stream().anyMatch((item)-> !item.isSuccess());
        if(!success){
            // On any failure the whole list, successful results included, is attached under the
            // "result" key so the caller can see which listener failed, its message and its stack
            // trace.
            DWBusinessException exception = new DWBusinessException("event has error occured, please check logs for details.");
            exception.getInstructors().put("result", resultList);
            throw exception;
        }

        Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);
        // The standard success result goes through the result handler before it becomes the
        // response body.
        finalResult = handler.process(finalResult);

        //header处理
        Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();

        HttpHeaders responseHeaders = new HttpHeaders();
        // Every header collected in the service context during processing is copied onto the
        // response, with each value converted by String.valueOf.
        for(String key : headerMap.keySet()){
            responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
        }

        //status code 目前只有200
        return ResponseEntity.ok().headers(responseHeaders).body(finalResult);
    }

}
