package com.drarenor.app.cloud.resources.component.emc;

import com.drarenor.http.client.DWHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Users' mail addresses from IAM (GET /api/iam/v2/user?id=…, member "email").
 */
public class IAMUserManager {

  public static final String USER_PATH = "/api/iam/v2/user";

  private final MiddlewareHttpClient iamHttpClient;

  public IAMUserManager(DWHttpClient httpClient) {
    this.iamHttpClient = new MiddlewareHttpClient(httpClient, MiddlewareModuleEnum.IAM);
  }

  /**
   * Null when IAM knows no such user or no address for it.
   */
  public String getUserEmail(String userId) {
    try {
      Map<String, Object> user = this.iamHttpClient.get(USER_PATH, Collections.singletonMap("id", userId), null);
      Object email = user == null ? null : user.get("email");
      return email == null ? null : email.toString();
    } catch (Exception e) {
      // Any failure becomes an IllegalStateException naming the user, so one failing user also
      // stops listUserEmails.
      throw new IllegalStateException(String.format("Query user(%s) email from IAM failed: %s", userId, e.getMessage()), e);
    }
  }

  /**
   * The addresses of the users that have one, in the users' order.
   */
  public List<String> listUserEmails(List<String> userIds) {
    List<String> emails = new ArrayList<>();
    // This makes one IAM call per user. Users without an address are skipped, so the list can be
    // shorter than userIds.
    for (String userId : userIds) {
      String email = this.getUserEmail(userId);
      if (email != null) {
        emails.add(email);
      }
    }
    return emails;
  }
}
