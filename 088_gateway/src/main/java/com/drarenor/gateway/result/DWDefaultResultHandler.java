/*
 * Turns a service result into the response body. It ensures a Content-Type response header,
 * defaulting to JSON, and writes the header map back to the service context. A result passes
 * through unchanged when the content type is file-like or when the context disables the result
 * handler. Otherwise it is wrapped in the standard envelope if the context asks for that, then
 * serialized to JSON. Unlike its parent, this handler never forwards to a next handler, so it ends
 * the chain.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.json.gson.DWJsonViewGsonProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;

public class DWDefaultResultHandler extends DWResultHandler {

    private static final String KEY_CONTENT_TYPE = "Content-Type";

    @Override
    public Object process(Object result) throws Exception {

        Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
        if (!headerMap.containsKey(KEY_CONTENT_TYPE)) {
            headerMap.put(KEY_CONTENT_TYPE, "application/json;charset=UTF-8");
        }
        // Lowercasing the header value here makes the file-type check case-insensitive.
        String contentType = String.valueOf(headerMap.getOrDefault(KEY_CONTENT_TYPE, "")).toLowerCase();
        DWServiceContext.getContext().setResponseHeader(headerMap);
        // 是否包含特殊檔案Type(text/html, application/octet-stream, text/xml)
        if (this.containsFileType(contentType) ||
                !DWServiceContext.getContext().getResultHandlerEnabled()) {
            return result;
        }

        boolean standardResult = DWServiceContext.getContext().getStandardResult();

        if(standardResult) {
            result = DWServiceStandardResult.create(result);
        }
        return DWJsonViewGsonProvider.toJson(result);
    }

    private boolean containsFileType(String contentType) {
        if (null == contentType) {
            return false;
        }
        String lowerCaseContentType = contentType.toLowerCase();
        List<String> mediaTypes = new ArrayList<String>();
        mediaTypes.add(MediaType.TEXT_HTML_VALUE.toLowerCase());
        mediaTypes.add(MediaType.APPLICATION_OCTET_STREAM_VALUE.toLowerCase());
        mediaTypes.add(MediaType.TEXT_XML_VALUE.toLowerCase());
        for (String mediaType : mediaTypes) {
            // This is a substring match, so values with parameters, such as
            // text/html;charset=UTF-8, also count as file types.
            if (lowerCaseContentType.contains(mediaType)) {
                return true;
            }
        }

        return false;
    }

}
