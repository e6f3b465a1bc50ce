// Stand-in for the maker's DW HTTP client library (com.drarenor.http): a DAP standard response
// ({"status", "statusDescription", "response"}). DWHttpClient puts the "response" payload here; it is
// kept out of JSON binding so that a subclass may bind a "response" field itself.
package com.drarenor.http.client.entity;

public class DWHttpResponseEntity<T> {

    private transient T result;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
