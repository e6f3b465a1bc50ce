/*
 * Keeps one service-chain context per thread and passes each getter through to its
 * DWServiceChainCurrentElement, building a root element lazily when none was set. A handler calls
 * initialize with the incoming session info, or recoveryFromChildInfo with a child's. Outgoing
 * calls then use getSessionInfo and increaseInvocationCount. recovery copies another context's
 * element into the calling thread's context.
 */
package com.drarenor.app.service;

import com.drarenor.app.pojo.DWServiceChainCurrentElement;
import com.drarenor.app.pojo.DWServiceChainTraceElement;
import com.drarenor.app.service.utils.DWServiceChainUtils;

public class DWServiceChainContext {
    /**
     * Each thread gets its own context object on its first getContext; clear drops only the
     * element, and the context stays bound to the thread.
     */
    private static ThreadLocal<DWServiceChainContext>  _currentContext = new ThreadLocal<>();
    private DWServiceChainCurrentElement traceElement;
    public static DWServiceChainContext getContext(){

        DWServiceChainContext context = DWServiceChainContext._currentContext.get();
        if(context == null){
            context = new DWServiceChainContext();
            DWServiceChainContext._currentContext.set(context);
        }
        return context;
    }
    public void initialize(String selfAppId, String sessionInfoString){
        this.clear();

        this.traceElement = new DWServiceChainCurrentElement(selfAppId, sessionInfoString);
        
    }

    /**
     * Recovers this node's trace from a child's session info ("layer,count:child,this node,callers",
     * as the child writes it, e.g. on its callback): this node is the child's first caller, one layer
     * up, with the callers after it. Its own sequence number is not in the child's info (0).
     */
    public void recoveryFromChildInfo(String selfAppId, String childSessionInfoString){
        int colonIndex = childSessionInfoString.indexOf(":");
        int childLayer = Integer.parseInt(childSessionInfoString.substring(0, colonIndex).split(",")[0]);
        String[] elements = childSessionInfoString.substring(colonIndex + 1).split(",", 3);

        // Example: child info "2,1:C,B,A" splits into [C, B, A], where the limit of 3 keeps all
        // later callers in the third part. This node is then initialized from "0,0:A", giving
        // layer 1 (childLayer - 1), and its id is taken from B. With only two elements this node
        // was the root and gets null.
        this.initialize(selfAppId, elements.length > 2 ? (childLayer - 2) + ",0:" + elements[2] : null);
        this.traceElement.setId(DWServiceChainTraceElement.parse(elements[1]).getId());
    }

    public static void recovery(DWServiceChainContext sourceContext) throws CloneNotSupportedException{
        
        if(sourceContext == null){
            return ;
        }

        //直接指定package的实体物件
        DWServiceChainContext currentContext = DWServiceChainContext.getContext();

        //clone最新的资料
        DWServiceChainCurrentElement recoveryElement = sourceContext.getTraceElement().clone();
        // The clone, not the source's element, is installed, so the two contexts share no caller
        // list; a source without an element has a fresh root element built and cloned.
        currentContext.traceElement = recoveryElement;
    }

    /**
     * Without initialize, the element is a root built from DWServiceChainUtils.getIdentity(), with
     * layer 0 and no callers.
     */
    public DWServiceChainCurrentElement getTraceElement(){
        if(this.traceElement == null){
            this.traceElement = new DWServiceChainCurrentElement(DWServiceChainUtils.getIdentity(), null);
        }
        return this.traceElement;
    }

    public String getParentId(){
        return this.getTraceElement().getParentId();
    }

    public String getParentAppId(){
        return this.getTraceElement().getParentAppId();
    }

    public String getId(){
        return this.getTraceElement().getId();
    }

    public String getAppId(){
        return this.getTraceElement().getAppId();
    }

    public int getLayer(){
        return this.getTraceElement().getLayer();
    }

    public int getSeq(){
        return this.getTraceElement().getSeq();
    }

    public boolean isRoot(){
        return this.getTraceElement().isRoot();
    }

    /**
     * The string to hand to the next callee, as written by DWServiceChainCurrentElement.toString.
     */
    public String getSessionInfo(){
        return this.getTraceElement().toString();
    }

    public static String getTraceInfo(boolean includeSelf){
        return DWServiceChainContext.getContext().getTraceElement().getTraceInfo(includeSelf);
    }

    public int increaseInvocationCount(){
        return this.getTraceElement().increaseInvocationCount();
    }


    /**
     * After clear, the next getter builds a fresh root element.
     */
    public void clear(){
        this.traceElement = null;
    }


}
