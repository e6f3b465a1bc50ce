/*
 * Asks the SaaS side for registration information, either for a named app or for EAI. Each call
 * builds a fresh persistent-connection client and returns the raw string from invoke.
 */
package com.drarenor.app.serviceclient;

import com.drarenor.app.persistconn.DWPersistconnClientBuilder;
import com.drarenor.app.persistconn.client.DWPersistconnClient;

public class SaasAdminServiceClient {

    public String queryRegister(String apName) throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toSaas().queryRegister(apName).build();
        String result = persistconnClient.invoke();
        return result;
    }

    public String queryEaiRegister() throws Exception {
        DWPersistconnClient persistconnClient = new DWPersistconnClientBuilder().toSaas().queryEaiRegister().build();
        String result = persistconnClient.invoke();
        return result;
    }
}
