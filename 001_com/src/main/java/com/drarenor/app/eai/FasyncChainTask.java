package com.drarenor.app.eai;

/**
 * Work of the EAI service that starts a chain of fasync calls, run after the service has answered:
 * it makes the chain's next call. The chain's callback is sent at its end (DWEAIFasyncChainEndResult).
 */
@FunctionalInterface
public interface FasyncChainTask {

    /**
     * Returns nothing and throws no checked exception. It sends no callback itself.
     */
    void execute();
}
