/*
 * Sends event-driven emails through the EMC send-email path using a MiddlewareHttpClient set up
 * for the EMC module. Recipients come either as email addresses, joined into one
 * semicolon-separated string, or as user IDs. User IDs are first resolved to addresses by an
 * IAMUserManager that shares the same DWHttpClient, then sent through the same path.
 */
package com.drarenor.app.cloud.resources.component.emc;

import com.drarenor.http.client.DWHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class EMCMailManager {

  private static final Log log = LogFactory.getLog(EMCMailManager.class);
  
  private final MiddlewareHttpClient emcHttpClient;

  public EMCMailManager(DWHttpClient httpClient) {
    emcHttpClient = new MiddlewareHttpClient(httpClient, MiddlewareModuleEnum.EMC);
  }

  /**
   * 发送邮件
   * @param eventId eventId
   * @param data 数据集
   * @param <T> 范型
   * @return res
   */
  public <T> boolean sendEmail(String eventId, T data) {
    return sendEmail(eventId, data, null);
  }

  /**
   * 发送邮件
   * @param eventId eventId
   * @param data 数据集
   * @param userEmails 邮箱列表，如果这个值不为空的话，最后会被拼成：email;email
   * @param <T> 范型
   * @return res
   */
  public <T> boolean sendEmail(String eventId, T data, List<String> userEmails) {
    // These checks sit outside the try block, so a blank eventId or null data throws
    // IllegalArgumentException instead of returning false.
    DWAssert.hasText(eventId, "eventId");
    DWAssert.notNull(data, "data");
    String contacts = null;
    if (!CollectionUtils.isEmpty(userEmails)) {
      contacts = String.join(";", userEmails);
    }
    EmcMailMessageDTO<T> mailMessage = new EmcMailMessageDTO<>();
    mailMessage.setData(data);
    EmcMailParamDTO<T> mailParam = new EmcMailParamDTO<>(eventId, contacts, mailMessage);
    log.info(String.format("请求EMC发送邮件: eventId = {%s}, data = {%s}, userEmails = {%s}", eventId, data, userEmails));
    try {
      // The response map is only logged: true means no exception was thrown, and any exception
      // from the call is caught and turned into false.
      Map<String, Object> result = emcHttpClient.post(EMCConstants.SEND_EMAIL_PATH, mailParam, null);
      log.info(String.format("请求EMC发送邮件,result = {%s}", result));
      return true;
    } catch (Exception e) {
      log.error(String.format("请求EMC发送邮件失败: eventId = {%s}, data = {%s}, userEmails = {%s}", eventId, data, userEmails), e);
      return false;
    }
  }

  /**
   * 发送邮件
   * @param eventId eventId
   * @param data 数据集
   * @param userIds userId邮箱列表，如果这个值不为空的话，最后会被拼成：email;email
   * @param <T> 范型
   */
  public <T> void sendEmailToUserIds(String eventId, T data, List<String> userIds) {
    DWAssert.hasText(eventId, "eventId");
    DWAssert.notNull(data, "data");
    List<String> userEmails = null;
    IAMUserManager iamUserManager = new IAMUserManager(emcHttpClient.getHttpClient());
    if (!CollectionUtils.isEmpty(userIds)) {
      // A single ID goes through getUserEmail and is wrapped in a new list; two or more are
      // resolved with one listUserEmails call.
      if (userIds.size() == 1) {
        String userEmail = iamUserManager.getUserEmail(userIds.get(0));
        userEmails = new ArrayList<>();
        userEmails.add(userEmail);
      } else {
        userEmails = iamUserManager.listUserEmails(userIds);
      }
    }
    // The boolean returned by sendEmail is discarded, so callers of this method cannot see whether
    // the send succeeded.
    sendEmail(eventId, data, userEmails);
  }

}
