// Stand-in for the maker's ESP SDK (com.drarenor.athena.esp.sdk): a message on the bus.
package com.drarenor.athena.esp.sdk.model;

public class MessageModel {

    private RequestModel requestModel;

    public RequestModel getRequestModel() { return requestModel; }
    public void setRequestModel(RequestModel requestModel) { this.requestModel = requestModel; }
}
