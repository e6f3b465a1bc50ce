package com.drarenor.app.cloud.resources.component.emc;

/**
 * EMC 平台接口自定义常量
 *
 */
public final class EMCConstants {
    
  /**
   * 发送邮件API
   */
  public static final String SEND_EMAIL_PATH = "/api/emc/v1/message/email";
    
}
