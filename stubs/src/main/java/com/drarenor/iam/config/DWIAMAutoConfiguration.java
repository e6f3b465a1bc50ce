// Stand-in for the maker's IAM client library (com.drarenor.iam): its own registration of the IAM
// settings (iamUrl, iamApToken) and of the token service that programs use as "dwUserTokenService".
package com.drarenor.iam.config;

import com.drarenor.iam.DWIAMProperties;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.UserTokenService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DWIAMAutoConfiguration {

    @Bean
    public DWIAMProperties dwIAMProperties(Environment environment) {
        DWIAMProperties properties = IAMHttpRequester.getProperties();
        String iamUrl = environment.getProperty("iamUrl");
        if (iamUrl != null) {
            properties.setIamUrl(iamUrl);
        }
        String appToken = environment.getProperty("iamApToken");
        if (appToken != null) {
            properties.setAppToken(appToken);
        }
        return properties;
    }

    @Bean("dwUserTokenService")
    public UserTokenService dwUserTokenService() {
        return new UserTokenService();
    }
}
