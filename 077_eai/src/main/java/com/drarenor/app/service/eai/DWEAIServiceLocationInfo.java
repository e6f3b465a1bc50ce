/*
 * Describes a service's location by its EAI service id alone, together with whether the call is a
 * callback; it names no group.
 */
package com.drarenor.app.service.eai;

import com.drarenor.app.service.DWServiceLocationInfo;

/**
 * 以 EAI 服务代码描述的服务位置; EAI 服务代码在各群组间唯一, 故不指定群组
 */
public class DWEAIServiceLocationInfo implements DWServiceLocationInfo {

    private final String eaiServiceId;
    private final boolean callback;

    public DWEAIServiceLocationInfo(String eaiServiceId, boolean callback) {
        this.eaiServiceId = eaiServiceId;
        this.callback = callback;
    }

    @Override
    public String getGroup() {
        // Callers asking for the group always get null, so they must handle a location that has no
        // group.
        return null;
    }

    public String getEAIServiceId() {
        return this.eaiServiceId;
    }

    public boolean isCallback() {
        return this.callback;
    }
}
