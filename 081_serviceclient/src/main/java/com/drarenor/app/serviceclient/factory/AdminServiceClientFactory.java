/*
 * Hands out builders for the two admin client types; each builder's build call returns a newly
 * constructed client, and no state is kept between calls.
 */
package com.drarenor.app.serviceclient.factory;

import com.drarenor.app.serviceclient.SaasAdminServiceClient;
import com.drarenor.app.serviceclient.TenantAdminServiceClient;

public class AdminServiceClientFactory {

    public SaasAdminServiceClientBuilder saasAdminServiceClient() {
        // The builders are inner classes, so each instance is bound to this factory and callers
        // must go through a factory to obtain one.
        return this.new SaasAdminServiceClientBuilder();
    }

    public TenantAdminServiceClientBuilder tenantAdminServiceClient() {
        return this.new TenantAdminServiceClientBuilder();
    }

    public class SaasAdminServiceClientBuilder {

        public SaasAdminServiceClient build() {
            return new SaasAdminServiceClient();
        }
    }

    public class TenantAdminServiceClientBuilder {

        public TenantAdminServiceClient build() {
            return new TenantAdminServiceClient();
        }
    }
}
