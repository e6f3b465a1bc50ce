// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): how remote calls are made (callMode, e.g. "e10").
package com.drarenor.aiready.component.config;

public class AiReadyAccessProperty {

    private String callMode;

    public String getCallMode() { return callMode; }
    public void setCallMode(String callMode) { this.callMode = callMode; }
}
