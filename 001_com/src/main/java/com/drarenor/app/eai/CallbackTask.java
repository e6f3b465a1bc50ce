package com.drarenor.app.eai;

import java.util.Map;

/**
 * Work run after the callback of a fasync EAI service has been sent, given the digi-* headers and
 * the body of the answer to that callback.
 */
@FunctionalInterface
public interface CallbackTask {

    /**
     * May throw any exception. Both maps come from the answer to the callback that was sent.
     */
    void execute(Map<String, Object> callbackHeaders, Map<String, Object> callbackMessageBody) throws Exception;
}
