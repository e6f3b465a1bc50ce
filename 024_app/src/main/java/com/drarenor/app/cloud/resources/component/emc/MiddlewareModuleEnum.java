package com.drarenor.app.cloud.resources.component.emc;

/**
 * Platform middleware reached through {@link MiddlewareHttpClient}; each is found by its service
 * name (setting "&lt;name&gt;Url").
 */
public enum MiddlewareModuleEnum {
  EMC("emc"),
  IAM("iam");

  /**
   * Lower case, because the URL lookup uses this name as it stands.
   */
  private final String serviceName;

  MiddlewareModuleEnum(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }
}
