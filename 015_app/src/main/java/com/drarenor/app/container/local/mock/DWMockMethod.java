package com.drarenor.app.container.local.mock;

import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a mock endpoint as a DWMethod that carries a target method name, a request URL, the
 * declared mock parameters and a list of mock data entries. isMatch compares only the parameter
 * names and their count. invoke ignores the service and the arguments and returns the output of
 * the first mock data entry. getMethodName reports the mock target name that the constructor
 * requires to be non-empty.
 */
public class DWMockMethod extends DWMethod {

    private List<DWMockData> mockDatas = new ArrayList<>();
    private List<DWMockParameter> parameters;

    private String mockTargetMethodName;
    private String mockInfo;
    private String requestUrl;

    public DWMockMethod(Method method, String mockTargetMethodName,
        String requestUrl, List<DWMockParameter> parameters) {
        super(method);

        if (mockTargetMethodName == null || mockTargetMethodName.isEmpty()) {
            throw new IllegalArgumentException("mockTargetMethodName is null!");
        }

        this.mockTargetMethodName = mockTargetMethodName;
        this.requestUrl = requestUrl;
        // A null parameter list is replaced with an empty one, so the loops in getParameterInfo,
        // isMatch and toString need no null checks.
        this.parameters = (parameters == null) ? Collections.emptyList() : parameters;
    }

    public void setMockInfo(String mockInfo) {
        this.mockInfo = mockInfo;
    }

    public String getMockInfo() {
        return this.mockInfo;
    }

    public void addMockData(DWMockData mockData) {
        this.mockDatas.add(mockData);
    }

    public void addAllMockDatas(Collection<DWMockData> mockDatas) {
        this.mockDatas.addAll(mockDatas);
    }

    public List<DWMockData> getMockDatas() {
        // This is a read-only view of the live list, so entries added later through addMockData
        // also appear in it.
        return Collections.unmodifiableList(this.mockDatas);
    }

    @Override
    public String getMethodName() {
        return this.mockTargetMethodName;
    }

    @Override
    public boolean allowAnonymous() {
        return false;
    }

    public String getMockUrl() {
        return this.requestUrl;
    }

    @Override
    public Map<String, Class<?>> getParameterInfo() {
        // LinkedHashMap keeps the declaration order, and a repeated parameter name keeps its first
        // position but takes the type of its last occurrence.
        Map<String, Class<?>> info = new LinkedHashMap<>();
        for (DWMockParameter parameter : this.parameters) {
            info.put(parameter.getName(), parameter.getValueType());
        }
        return info;
    }

    @Override
    public boolean isMatch(DWParameters parameters) {
        if (parameters == null) {
            throw new IllegalArgumentException();
        }

        List<String> nameList = new ArrayList<>();
        for (DWMockParameter item : this.parameters) {
            nameList.add(item.getName());
        }

        // The counts must agree first, so two declared parameters against three supplied names
        // returns false without comparing any names.
        if (this.parameters.size() != parameters.getCount()) {
            return false;
        }

        String[] parameterNames = parameters.getNames();
        // Each supplied name removes one matching entry, so duplicate names are matched one for
        // one: declared [a, b] against supplied [a, a] fails on the second a. Value types are
        // never compared.
        for (String name : parameterNames) {
            if (nameList.contains(name)) {
                nameList.remove(name);
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public Object invoke(Object service, DWParameters parameters) throws Exception {
        // Only the first mock data entry is ever returned, and with no entries the result is null.
        if (!mockDatas.isEmpty()) {
            return this.mockDatas.get(0).getOutput();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Url(").append(this.requestUrl).append("), ");
        result.append("Signature(");
        List<String> parameterInfos = new ArrayList<>();
        for (DWMockParameter mockParameter : this.parameters) {
            parameterInfos.add(mockParameter.toString());
        }
        result.append(String.join(", ", parameterInfos));
        result.append(")");

        result.append(", mock datas=(");
        // Entries are numbered from 1, giving output such as [1.x][2.y].
        int i = 1;
        for (DWMockData mockData : this.mockDatas) {
            result.append("[");
            result.append(i++).append(".").append(mockData.toString());
            result.append("]");
        }
        result.append(")");

        return result.toString();
    }
}
