/*
 * Holds the current node's place in a cross-service call chain, parsed once from an incoming
 * session info string of the form "parentLayer,seq:caller1,caller2,...", where the first caller is
 * the direct parent and the last is the root. The getters answer parent, root, layer and sequence
 * from that parsed state. A counter of outgoing calls is kept per node. toString writes the string
 * for the next callee, whose own parse turns this node's layer into its parentLayer and the
 * counter into its seq. getTraceInfo renders the same chain for logs, and clone deep-copies the
 * caller list.
 */
package com.drarenor.app.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWServiceChainCurrentElement extends DWServiceChainTraceElement {

    private static Log log = LogFactory.getLog(DWServiceChainCurrentElement.class);
    /**
     * 呼叫者堆疊
     */
    private List<DWServiceChainTraceElement> callerStacks;

    /**
     * 呼叫者所在的堆疊層次
     */
    private int parentLayer = -1;
    /**
     * 自己的sequence number
     */
    private int selfSeq = 0;

    /**
     * 自己呼叫外部的次數
     */
    private int invocationCount = 0;

    public DWServiceChainCurrentElement(String selfAppId, String sessionInfoString){
        super(selfAppId);
        this.initialize(sessionInfoString);
    }
    
    /**
     * Example: "1,1:B,A" gives parentLayer 1, selfSeq 1 and callers [B, A], so getParent() is B,
     * getRoot() is A and getLayer() is 2. Only the first colon splits the string, and the caller
     * part is split on every comma, so element text must hold no comma. Null input makes a root
     * with an immutable empty caller list. Any exception is logged and swallowed, and fields not
     * yet assigned keep their initial values.
     */
    private void initialize(String sessionInfoString){

        try{
            if(sessionInfoString == null){
                this.callerStacks = Collections.emptyList();
            }
            else{
                int colonIndex = sessionInfoString.indexOf(":");
                String parentList = sessionInfoString.substring(colonIndex + 1);
                this.callerStacks = Arrays.asList(parentList.split(","))
                    .stream()
                    .map(part -> DWServiceChainTraceElement.parse(part))
                    .collect(Collectors.toList());
                
                //分解自己資訊
                String parentInvocationInfo = sessionInfoString.substring(0,colonIndex);
                String[] infos = parentInvocationInfo.split(",");

                this.parentLayer = Integer.parseInt(infos[0]);
                this.selfSeq = Integer.parseInt(infos[1]);
            }
        }
        catch(Exception e){
            log.error(String.format("sessionInfoString is not correct -> %s", sessionInfoString), e);
        }
    }

    public String getParentId(){
        DWServiceChainTraceElement parent = this.getParent();
        return parent == null ? null : parent.getId();
    }

    public String getParentAppId(){
        DWServiceChainTraceElement parent = this.getParent();
        return parent == null ? null : parent.getAppId();
    }
    public DWServiceChainTraceElement getParent(){
        return this.getParent(0);
    }

    public int getParentLayer(){
        return this.parentLayer;
    }

    /**
     * Index 0 is the direct caller and higher indexes move toward the root; an index past the end
     * returns null, while a negative one throws.
     */
    public DWServiceChainTraceElement getParent(int index){
        if(index < 0){
            throw new IllegalArgumentException("index can not less than zero");
        }

        if(this.callerStacks.size() <= index){
            return null;
        }
        return this.callerStacks.get(index);
    }

    public boolean isRoot(){
        return this.callerStacks.size() == 0;
    }

    /**
     * The last caller is the root; with no callers this element is itself the root.
     */
    public DWServiceChainTraceElement getRoot(){

        if(this.callerStacks.size() > 0){
            return this.callerStacks.get(this.callerStacks.size()-1);
        }
        return this;
    }

    public String getRootId(){
        return this.getRoot().getId();
    }

    public int getSeq(){
        return this.selfSeq;
    }

    /**
     * 自己被放到stack的哪一層
     * @return
     */
    public int getLayer(){
        return this.parentLayer + 1;
    }

    public int getInvocationCount(){
        return this.invocationCount;
    }

    /**
     * 增加呼叫自己呼叫外部的次數, 並傳回目前次數
     * @return
     */
    public int increaseInvocationCount(){
        // Pre-increment, so the first call returns 1; this is the value toString writes after the
        // layer, which the callee reads as its seq.
        return ++this.invocationCount;
    }

    /**
     * With callers [B, A] and includeSelf true this gives "trace info: me: <self>, seq=1 << B <<
     * A"; with includeSelf false it gives "trace info: B << A", and a root with false gives just
     * "trace info: ".
     */
    public String getTraceInfo(boolean includeSelf){
        //串接呼叫者堆疊資訊
        List<String> parentStackeString = this.callerStacks
                    .stream()
                    .map(p -> p.toString())
                    .collect(Collectors.toList());

        String stackString = String.join(" << ", parentStackeString);

        String sessionInfo;

        //需要包括自己資訊
        if(includeSelf){
            //如果有呼叫者若有, 那则加上中间的链接符号
            if(stackString.length() > 0){
                stackString = " << " + stackString;
            }

            //加上自己资讯
            sessionInfo = String.format("me: %s, seq=%s", super.toString(), this.getSeq()) + stackString;
        }
        else{
            sessionInfo = stackString;
        }

        sessionInfo = "trace info: " + sessionInfo;
        return sessionInfo;

    }
    /**
     * For layer 2, count 1 and callers [B, A] this yields "2,1:<self>,B,A", the format initialize
     * parses, with this element placed first as the callee's direct parent.
     */
    @Override
    public String toString(){
        //串接呼叫者堆疊資訊
        List<String> parentStackeString = this.callerStacks
                    .stream()
                    .map(p -> p.toString())
                    .collect(Collectors.toList());

        String stackString = String.join(",", parentStackeString);

        //如果有呼叫者若有, 那则加上逗號
        if(stackString.length() > 0){
            stackString = "," + stackString;
        }

        //加上自己资讯
        String sessionInfo = this.getLayer() + "," + this.invocationCount + ":" + super.toString() + stackString;
        return sessionInfo;

    }

    @Override
    public DWServiceChainCurrentElement clone() throws CloneNotSupportedException{
        // super.clone copies the layer, seq and counter values as they are; a null caller list
        // stays null in the clone.
        DWServiceChainCurrentElement clonedElement = (DWServiceChainCurrentElement)super.clone();

        //将callerStacks不能直接被复制, 必需重新逐一clone, 否则会被后续的变数所影响
        if(this.callerStacks != null){
            clonedElement.callerStacks = new ArrayList<>();
            for(DWServiceChainTraceElement stackItem : this.callerStacks){
                clonedElement.callerStacks.add(stackItem.clone());
            }
        }
        return clonedElement;
    }
}
