/*
 * Request body for the EMC send-email call, holding the event ID, the semicolon-joined recipient
 * string and the message wrapper around the caller's data.
 */
package com.drarenor.app.cloud.resources.component.emc;

public class EmcMailParamDTO<T> {

  private String eventId;
  
  /** 消息接收者 */
  private String contacts;
  
  private EmcMailMessageDTO<T> message;

  /**
   * The no-arg constructor and setters allow the object to be filled field by field.
   */
  public EmcMailParamDTO() {
  }
  
  /**
   * Leaves contacts null.
   */
  public EmcMailParamDTO(String eventId, EmcMailMessageDTO<T> message) {
    this.eventId = eventId;
    this.message = message;
  }
  
  public EmcMailParamDTO(String eventId, String contacts, EmcMailMessageDTO<T> message) {
    this.eventId = eventId;
    this.contacts = contacts;
    this.message = message;
  }

  public String getEventId() {
    return eventId;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public String getContacts() {
    return contacts;
  }

  public void setContacts(String contacts) {
    this.contacts = contacts;
  }

  public EmcMailMessageDTO<T> getMessage() {
    return message;
  }
  
  public void setMessage(EmcMailMessageDTO<T> message) {
    this.message = message;
  }

  /**
   * This text appears in the POST debug log, because AbsBaseHttpClient logs the body object as it
   * was passed in.
   */
  @Override
  public String toString() {
    return "EmcMailParam{" +
        "eventId='" + eventId + '\'' +
        ", contacts='" + contacts + '\'' +
        ", message=" + message +
        '}';
  }
}
