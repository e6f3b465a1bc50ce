/*
 * Constructs the two general service client types on demand, returning a new instance on every
 * call with no shared state.
 */
package com.drarenor.app.serviceclient.factory;

import com.drarenor.app.serviceclient.ServiceClient;
import com.drarenor.app.serviceclient.SimpleServiceClient;

public class ServiceClientFactory {
    public SimpleServiceClient buildSimple() {
        return new SimpleServiceClient();
    }

    public ServiceClient build() {
        return new ServiceClient();
    }
}
