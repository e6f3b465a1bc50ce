/*
 * Describes one EAI service by its id and binds it to exactly one handler method, which can be set
 * only once, along with a callback flag. The bound method is returned as a single-entry map keyed
 * by its name. Equality and hashing use only the service id.
 */
package com.drarenor.app.service.eai;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DWEAIHeader extends DWHeader {

    private String eaiServiceId;

    // 紀錄 EAI 對應的 Method
    private DWMethod mappingMethod;

    private boolean isCallback;

    public DWEAIHeader(String moduleName, String eaiServiceId, Class<?> serviceType) {
        super(moduleName, serviceType);

        // Rejecting null here is what lets equals call eaiServiceId.equals without a null check.
        if (eaiServiceId == null || eaiServiceId.isEmpty()) {
            throw new IllegalArgumentException("eaiServiceId is null or empty!");
        }

        this.eaiServiceId = eaiServiceId;
    }

    public String getEAIServiceId() {
        return this.eaiServiceId;
    }

    /**
     * 設定對應的 Method，只能設定一次
     * 
     * @param method 對應的 Method
     * @param isCallback 是否為 callback
     */
    protected void setMappingMethod(Method method, boolean isCallback) {

        Objects.requireNonNull(method);

        // A second call throws and keeps the first method and callback flag unchanged.
        if (this.mappingMethod != null) {
            throw new IllegalStateException("mapping method is already exist!");
        }

        this.mappingMethod = this.createDWMethod(method);
        this.isCallback = isCallback;

    }

    public boolean isCallback() {
        return this.isCallback;
    }

    /**
     * 取得 mapping method
     */
    public DWMethod getMappingMethod() {
        return this.mappingMethod;
    }

    public Map<String, List<DWMethod>> getDWMethods() {

        // setMappingMethod must have been called before this.
        if (this.mappingMethod == null) {
            throw new IllegalStateException("mapping method not set yet!");
        }

        // A new map is built on each call, e.g. method "query" gives {"query": [that method]}.
        Map<String, List<DWMethod>> dwMethods = new HashMap<>();
        List<DWMethod> methodList = new ArrayList<>();
        methodList.add(this.mappingMethod);
        dwMethods.put(this.mappingMethod.getMethodName(), methodList);
        return dwMethods;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the service id is hashed, which matches equals.
        result = prime * result + ((this.eaiServiceId == null) ? 0 : this.eaiServiceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object comparedObject) {

        // A null argument fails instanceof, so the result is false.
        if (!(comparedObject instanceof DWEAIHeader))
            return false;

        DWEAIHeader comparedHeader = (DWEAIHeader) comparedObject;

        return this.eaiServiceId.equals(comparedHeader.getEAIServiceId());

    }

}
