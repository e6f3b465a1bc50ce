/*
 * Mutable record of one source app in a merge. The root directory and target flag are fixed at
 * construction, the app id and token are set later, and errors accumulate in a list.
 */
package com.drarenor.app.merge.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SourceAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String iamApToken;
    private String rootDir;
    private boolean isTarget;

    private List<String> errorList = new ArrayList<>();

    public SourceAppInfo(String rootDir, boolean isTarget) {
        this.rootDir = rootDir;
        this.isTarget = isTarget;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getIamApToken() {
        return iamApToken;
    }

    public void setIamApToken(String iamApToken) {
        this.iamApToken = iamApToken;
    }

    public String getRootDir() {
        return rootDir;
    }

    public boolean isTarget() {
        return isTarget;
    }

    /**
     * Joins the app id and root directory, appending a marker only for the deployment target. For
     * example, id A1 with root /src/a gives "A1:/src/a", and an unset id prints as "null".
     */
    public String getUniqueId() {
        String targetMark = isTarget ? "(佈署目標)" : "";
        return String.format("%s:%s%s", appId, rootDir, targetMark);
    }

    public void addError(String reason) {
        this.errorList.add(reason);
    }

    /**
     * Returns a read-only view, so errors can be added only through addError.
     */
    public List<String> getErrorList() {
        return Collections.unmodifiableList(this.errorList);
    }

    public boolean hasError() {
        return this.errorList.size() > 0;
    }

    @Override
    public String toString() {
        // Orders the fields as root, id, token, which differs from getUniqueId.
        return this.rootDir + ":" + this.appId + ":" + this.iamApToken;
    }
}
