/*
 * Acts as the head of the result handler chain and as a process-wide singleton. The first
 * construction records the instance, and setHandlers links the given handlers behind it in list
 * order.
 */
package com.drarenor.gateway.result;

import java.util.List;

public class DWResultHandlerList extends DWResultHandler {

    private static DWResultHandlerList singleton;

    public DWResultHandlerList() {
        // A second construction throws, so getInstance keeps returning the first instance.
        if (DWResultHandlerList.singleton != null) {
            throw new IllegalArgumentException("The shingleton instance is exist, you can't initiate this class twice!");
        }
        DWResultHandlerList.singleton = this;
    }

    public static DWResultHandlerList getInstance() {
        // Returns null until the first instance has been constructed.
        return singleton;
    }

    public void setHandlers(List<DWResultHandler> handlers){

        // Linking starts from this head, so calling process on it walks the handlers in list
        // order. The walk stops at the first handler that does not call super.process.
        DWResultHandler previousHandler = this;
        for (DWResultHandler handler : handlers) {

            previousHandler.setNext(handler);
            previousHandler = handler;
        }
    }



}
