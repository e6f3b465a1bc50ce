package com.drarenor.app.serviceclient.rpc.protocol.http;

import com.drarenor.app.serviceclient.rpc.IDWInvMessage;
import com.drarenor.app.serviceclient.rpc.IDWInvocation;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;

/**
 * Turns an invocation into a POST to its target; the message parameters become query parameters
 * (the invoker adds headers and the entity).
 */
public class DWHttpRequestConverter {

  public static HttpUriRequest convert(IDWInvocation invocation) {
    IDWInvMessage message = invocation.getMessage();
    try {
      URIBuilder uriBuilder = new URIBuilder(invocation.getTarget().getURI());
      Map<String, Object> parameters = message.getParameters();
      if (parameters != null) {
        // Each value becomes text through String.valueOf, so null is sent as "null". addParameter
        // keeps parameters already in the URI.
        parameters.forEach((key, value) -> uriBuilder.addParameter(key, String.valueOf(value)));
      }
      return new HttpPost(uriBuilder.build());
    } catch (URISyntaxException e) {
      // Rethrown unchecked, so callers need not declare URISyntaxException.
      throw new IllegalArgumentException(e);
    }
  }
}
