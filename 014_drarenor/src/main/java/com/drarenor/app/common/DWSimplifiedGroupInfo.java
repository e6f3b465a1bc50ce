/*
 * Holds a group name fixed at construction, a business layer index and a typed payload; the layer
 * and payload are set afterwards.
 */
package com.drarenor.app.common;

public class DWSimplifiedGroupInfo<T> {
    private String name;
    private T data;
    /**
     * Stays 0 unless set, which is extension layer 0, not the standard layer -1.
     */
    private int businessLayer;

    public String getName() {
        return name;
    }

    public DWSimplifiedGroupInfo(String groupName) {
        this.name = groupName;
    }

    public int getBusinessLayer() {
        return businessLayer;
    }

    public void setBusinessLayer(int businessLayer) {
        this.businessLayer = businessLayer;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
