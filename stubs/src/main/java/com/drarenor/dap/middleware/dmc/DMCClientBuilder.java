// Stand-in for the maker's DMC (document management center) client library (com.drarenor.dap.middleware.dmc): builds a DMC client from the global ServerSetting.
package com.drarenor.dap.middleware.dmc;

import com.drarenor.dmc.sdk.config.ServerSetting;

public class DMCClientBuilder {

    private final boolean admin;

    /** @param admin sign in with the admin identity rather than the plain one */
    public DMCClientBuilder(boolean admin) {
        this.admin = admin;
    }

    public DMC build() {
        return new DMC(ServerSetting.getServiceUrl(), ServerSetting.getBucketName(), ServerSetting.getAppToken(),
                admin ? ServerSetting.getIdentityAdminName() : ServerSetting.getIdentityName(),
                admin ? ServerSetting.getIdentityAdminPwd() : ServerSetting.getIdentityPwd());
    }
}
