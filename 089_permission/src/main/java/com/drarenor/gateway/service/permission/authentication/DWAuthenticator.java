/*
 * Declares service permission checks for users and for apps; both return nothing, so a failed
 * check can only surface as a thrown exception.
 */
package com.drarenor.gateway.service.permission.authentication;

import com.drarenor.gateway.service.permission.pojo.DWServicePermissionParam;

import jakarta.validation.constraints.NotNull;

/**
 * 服務權限驗證接口
 */
public interface DWAuthenticator {

    /**
     * User-level check; the parameter is marked not-null for bean validation.
     */
    public void verifyUserServicePermission(@NotNull DWServicePermissionParam servicePermissionParam) throws Exception;

    /**
     * App-level counterpart of the user check, with the same contract.
     */
    public void verifyAppServicePermission(@NotNull DWServicePermissionParam servicePermissionParam) throws Exception;

}
