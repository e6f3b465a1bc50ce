/*
 * Forms the base link of a chain of responsibility. process hands the result to the next handler,
 * or returns it unchanged at the end of the chain.
 */
package com.drarenor.gateway.result;

public abstract class DWResultHandler {


    public final void setNext(DWResultHandler handler) {
        this.next = handler;
    }

    private DWResultHandler next = null;

    public Object process(Object result) throws Exception{

        if (this.next == null) {
            return result;
        }
        return this.next.process(result);
    }
}
