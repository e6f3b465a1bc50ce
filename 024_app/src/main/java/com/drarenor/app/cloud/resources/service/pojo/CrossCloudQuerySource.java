/*
 * Records where a cross-cloud request came from: the source cloud, a token and an IAM URL, plus an
 * invoked flag.
 */
package com.drarenor.app.cloud.resources.service.pojo;

public class CrossCloudQuerySource {

    private boolean invoked = false;
    private String cloud;
    private String token;
    private String sourceIamUrl;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getSourceIamUrl() {
        return sourceIamUrl;
    }

    public void setSourceIamUrl(String sourceIamUrl) {
        this.sourceIamUrl = sourceIamUrl;
    }

    public boolean isInvoked() {
        return invoked;
    }

    /**
     * The flag is one-way: nothing in this class sets it back to false once marked.
     */
    public void markInvoked() {
        this.invoked = true;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }
}
