package com.drarenor.app.cloud.resources.component.emc;

/**
 * The message of a mail request: the data that the EMC event's mail template is filled from.
 */
public class EmcMailMessageDTO<T> {

  private T data;

  public T getData() {
    return data;
  }

  public void setData(T data) {
    this.data = data;
  }

  @Override
  public String toString() {
    // The data prints through its own toString; null data prints as "null".
    return "EmcMailMessage{data=" + data + '}';
  }
}
