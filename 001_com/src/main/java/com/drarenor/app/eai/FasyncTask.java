package com.drarenor.app.eai;

import com.drarenor.app.service.DWEAIFasyncTaskResult;

/**
 * Work of a fasync EAI service, run after the service has answered; its result is sent back to
 * the caller as the callback.
 */
@FunctionalInterface
public interface FasyncTask {

    /**
     * May throw any exception. The returned result is what the callback carries.
     */
    DWEAIFasyncTaskResult execute() throws Exception;
}
