/*
 * Captures the current method's annotations and passes the result on to the next handler in the
 * chain.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.container.AnnotaionUtils;
import com.drarenor.app.service.DWResult;

import java.lang.annotation.Annotation;

public class DWResultInvokerHandler extends DWResultHandler {

    protected Annotation[] methodAnnotations = null;

    @Override
    public Object process(Object result) throws Exception {

        // Reads the array stored under methodAnnotations in the map from
        // AnnotaionUtils.getAnnotation. It lands in a field, so each call overwrites the value
        // from the previous one.
        methodAnnotations =
                null != AnnotaionUtils.getAnnotation() ?
                        (Annotation[]) AnnotaionUtils.getAnnotation().get("methodAnnotations"):null;
        if (null != methodAnnotations) {
            for (Annotation annotation : methodAnnotations) {
                if (annotation instanceof DWResult) {
                    return super.process(result);
                }
            }
            return super.process(result);
        } else{
            return super.process(result);
        }
    }
}
