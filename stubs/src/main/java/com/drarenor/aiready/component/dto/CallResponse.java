// Stand-in for the maker's AI-ready component library (com.drarenor.aiready): the outcome of a remote call.
package com.drarenor.aiready.component.dto;

public class CallResponse {

    private boolean success;
    private Object data;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
