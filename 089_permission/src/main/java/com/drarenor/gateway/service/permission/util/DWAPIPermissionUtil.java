/*
 * Decides whether an API call needs an authorization check, picks how usage counts are deducted,
 * and deducts counts through the verifier. The config and verifier are set once at construction
 * and shared by every method. The config's authorization switch overrides annotations, and
 * deduction reads a secret key from the current request headers.
 */
package com.drarenor.gateway.service.permission.util;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.metadata.DWAPIPermission;
import com.drarenor.gateway.service.permission.metadata.DWDeductCountMode;
import com.drarenor.service.permission.auth.DWAuthorizationVerifier;
import com.drarenor.service.permission.auth.param.DeductAuthorizationCountParam;

import java.lang.reflect.Method;
import java.util.Objects;

public final class DWAPIPermissionUtil {

  private DWServicePermissionConfig config;
  private DWAuthorizationVerifier verifier;

  public DWAPIPermissionUtil(DWServicePermissionConfig config,
      DWAuthorizationVerifier verifier) {
    // Rejecting null here lets the other methods use config and verifier without null checks.
    Objects.requireNonNull(config);
    Objects.requireNonNull(verifier);

    this.config = config;
    this.verifier = verifier;
  }

  public DWServicePermissionConfig getConfig() {
    return this.config;
  }

  public DWAuthorizationVerifier getVerifier() {
    return this.verifier;
  }

  public boolean shouldCheckPermission(Method method) {
    if (!config.isApiAuthorizationEnabled()) {
      return false;
    }
    //支援非 serivce 接口調用
    if (method == null) {
      // With authorization enabled, a call that has no service method is always checked.
      return true;
    }
    return method.isAnnotationPresent(DWAPIPermission.class);
  }

  public DWDeductCountMode getDeductCountMode(DWAPIPermission metadata) {
    DWDeductCountMode mode = metadata.autoDeductMode();
    //若设置为 CONFIG，则由配置文件来决定
    if (mode == DWDeductCountMode.CONFIG) {
      // For example, a method annotated with CONFIG gets the config's default deduction mode.
      return getConfig().getDefaultDeductCountMode();

    } else {
      return mode;
    }
  }

  public Object deductAuthorizationCount(int deductCount) throws Exception {
    String authSecretKey = (String) DWServiceContext.getContext().getRequestHeader()
        .get("digi-middleware-auth-secret-key");

    DeductAuthorizationCountParam deductParam = new DeductAuthorizationCountParam();
    deductParam.setAuthSecretKey(authSecretKey);
    deductParam.setDecreaseCount(deductCount);

    // Sends the deduction to the configured host URL together with the configured app token.
    return verifier.deductAuthorizationCount(getConfig().getCacHostUrl(),
        getConfig().getAppToken(), deductParam);
  }

}
