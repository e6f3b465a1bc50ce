// Stand-in for the maker's IAM client library (com.drarenor.iam), a sign-in service client: where IAM is and this app's token. Unset values come from the
// system properties iamUrl and iamApToken.
package com.drarenor.iam;

import java.util.Arrays;
import java.util.List;

public class DWIAMProperties {

    private String iamUrl = System.getProperty("iamUrl");
    private String appToken = System.getProperty("iamApToken", "");
    private List<String> tokenNames = Arrays.asList("digi-middleware-auth-user", "token", "digi-token");
    private String apiPathUserTokenAnalyze = "/api/iam/v2/identity/token/analyze";

    public String getIamUrl() { return iamUrl; }
    public void setIamUrl(String iamUrl) { this.iamUrl = iamUrl; }
    public String getAppToken() { return appToken; }
    public void setAppToken(String appToken) { this.appToken = appToken; }
    /** Request headers that may carry a user token, in the order they are tried. */
    public List<String> getTokenNames() { return tokenNames; }
    public void setTokenNames(List<String> tokenNames) { this.tokenNames = tokenNames; }
    public String getApiPathUserTokenAnalyze() { return apiPathUserTokenAnalyze; }
    public void setApiPathUserTokenAnalyze(String path) { this.apiPathUserTokenAnalyze = path; }
}
