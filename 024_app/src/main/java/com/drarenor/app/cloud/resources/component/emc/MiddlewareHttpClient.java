package com.drarenor.app.cloud.resources.component.emc;

import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.util.Map;

/**
 * HTTP client of a platform middleware (EMC, IAM): its base URL from the service name, the IAM
 * headers of the current call (user and app token).
 */
public class MiddlewareHttpClient extends AbsBaseHttpClient {

  private final MiddlewareModuleEnum module;

  public MiddlewareHttpClient(DWHttpClient httpClient, MiddlewareModuleEnum module) {
    super(httpClient);
    this.module = module;
  }

  @Override
  protected String getDefaultServiceUrl() {
    // The base URL follows the module's service name, so IAM is looked up as "iam".
    return DWAppUriUtils.getUri(this.module.getServiceName());
  }

  @Override
  protected Map<String, String> getDefaultHeaders() {
    // Not kept in a field, because the headers belong to the caller of the current call.
    return DWHttpHeaderUtils.getIamRequestHeaders();
  }

  @Override
  protected DWServiceResult buildServiceResult(Map<String, Object> responseBody) {
    // Turns the middleware's answer into the platform's service result.
    return DWServiceResultBuilder.build(responseBody);
  }
}
