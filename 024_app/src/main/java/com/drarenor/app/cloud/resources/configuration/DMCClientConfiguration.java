/*
 * Builds the DMC client bean from environment properties. Each value goes into ServerSetting
 * through static setters before the builder runs, and a missing property is passed as null.
 */
package com.drarenor.app.cloud.resources.configuration;

import com.drarenor.dap.middleware.dmc.DMC;
import com.drarenor.dap.middleware.dmc.DMCClientBuilder;
import com.drarenor.dmc.sdk.config.ServerSetting;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DMCClientConfiguration {

    @Bean
    public DMC dmcClient(Environment environment){
        String dmcUrl = environment.getProperty("dmcUrl");
        String dmcUserName = environment.getProperty("dmcUserName");
        String dmcPwd = environment.getProperty("dmcPwd");
        String dmcBucketName = environment.getProperty("dmcBucketName");
        ServerSetting.setServiceUrl(dmcUrl);
        ServerSetting.setAppToken(environment.getProperty("iamApToken"));
        ServerSetting.setAppSecret(environment.getProperty("iamApSecret"));
        ServerSetting.setIdentityName(dmcUserName);
        ServerSetting.setIdentityPwd(dmcPwd);
        ServerSetting.setBucketName(dmcBucketName);
        // Must stay after the ServerSetting calls, because those values are class-level settings,
        // not arguments to the builder.
        return new DMCClientBuilder(false).build();
    }
}
