/*
 * Routes a service invocation either to a service in the same process or over HTTP. When the
 * target is a DWDapInvTarget whose app id matches the "appId" property (ignoring case), it looks
 * up the header, method and service through the container context taken from Spring. It then
 * invokes the service with the current service profile and converts the result to the requested
 * type. Otherwise, or when the header, method or service lookup finds nothing, it builds an HTTP
 * request from the invocation and copies the message headers onto it. It attaches the entity as
 * JSON when the request carries a body, and lets the HTTP client parse the response into the
 * requested type.
 */
package com.drarenor.app.serviceclient.rpc.protocol.http;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.exceptions.DWInvocationException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.exception.DWLocalInvocationException;
import com.drarenor.app.serviceclient.rpc.DWDapInvTarget;
import com.drarenor.app.serviceclient.rpc.IDWInvMessage;
import com.drarenor.app.serviceclient.rpc.IDWInvocation;
import com.drarenor.app.serviceclient.rpc.IDWInvoker;
import com.drarenor.app.serviceclient.rpc.protocol.IDWInvTarget;
import com.drarenor.http.client.DWHttpClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.springframework.core.env.Environment;

/**
 * invoker that calls the local service when the target belongs to the same app,
 * otherwise converts the invocation into a http request.
 */
public class DWHttpInvoker implements IDWInvoker {

  /**
   * Read once in the constructor; when it is null, isSameApp returns false and every target goes
   * over HTTP.
   */
  String appId;

  /**
   * The Spring environment is fetched as soon as the object is built, so the Spring context must
   * already be available.
   */
  public DWHttpInvoker(){
    Environment environment = SpringContextUtils.getEnvironment();
    this.appId = environment.getProperty("appId");
  }

  @Override
  public <R> R invoke(IDWInvocation invocation, Class<R> resultType)
      throws DWInvocationException, IOException {
    // Delegates to the Type overload so both entry points share one path.
    return invoke(invocation, (Type)resultType);
  }


  /**
   * Converts by serializing the result to JSON and parsing it back as the target type; for a
   * String target the JSON text itself is returned, e.g. a map {"a":1} becomes the string {"a":1}.
   */
  private <R> R covert(Object result, Type entityTypeOfR) throws DWLocalInvocationException {
    Gson gson = DWGsonProvider.getGson();
    String jsonString = gson.toJson( result);
    if(entityTypeOfR == String.class) {
      return (R) jsonString;
    }
    R newTypeInstance = gson.fromJson( jsonString, entityTypeOfR);
    return newTypeInstance;
  }

  @Override
  public <R> R invoke(IDWInvocation invocation, Type entityTypeOfR)
      throws DWInvocationException, IOException {
    // If any lookup below yields null, control falls through to the HTTP path instead of failing.
    if(isSameApp(invocation.getTarget())) {
      Object localService = null;
      DWMethod localMethod = null;

    /*
    check by moduleName/methodName
     */
      DWDefaultParameters parameters = null;
      // The cast holds because isSameApp returns true only for DWDapInvTarget instances.
      DWDapInvTarget thisDapInvTarget = (DWDapInvTarget) invocation.getTarget();
      DWContainerContext containerContext = (DWContainerContext) SpringContextUtils.getBean("DWContainerContext");
      String moduleName = thisDapInvTarget.getModuleName();
      String interfaceName = thisDapInvTarget.getInterfaceName();
      String methodName = thisDapInvTarget.getMethodName();
      DWHeader header = containerContext.getDWHeader(moduleName, interfaceName);
      if (header != null) {
        Object entity = invocation.getMessage().getEntity();
        Map<String,Object> mapEntity = null;
        // An entity that is not a Map is not passed on, so the parameters are built from a null
        // map.
        if(entity instanceof Map) {
          mapEntity = (Map<String, Object>) entity;
        }
        parameters = new DWDefaultParameters(mapEntity);
        localMethod = containerContext.getDWMethod(header, methodName, parameters);
        if (localMethod != null) {
          try {
            localService = containerContext.getService(header, localMethod);
          } catch (Exception e) {
            throw new DWLocalInvocationException("get local service failed!", e);
          }
        }
      }
      if (localService != null) {

        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        try {
          Object result = containerContext.invoke(moduleName, interfaceName, methodName, parameters,
              profile);
          // A null result is returned as is, with no conversion.
          if(result == null) {
            return (R) result;
          }
          // A result that is already an instance of a plain requested class skips conversion;
          // generic types that are not Class objects always go through covert.
          if((entityTypeOfR instanceof Class)) {
            if(((Class) entityTypeOfR).isInstance(result)) {
              return (R) result;
            }
          }
          return covert(result, entityTypeOfR);
        } catch (Exception e) {
          // Any failure in the invocation or the conversion is wrapped in a local invocation
          // exception.
          throw new DWLocalInvocationException("invoke local service failed!", e);
        }
      }
    }
    DWHttpClient client = new DWHttpClient();
    HttpUriRequest request = DWHttpRequestConverter.convert(invocation);

    IDWInvMessage message = invocation.getMessage();
    Map<String, String> headers = message.getHeaders();
    // A null header map would throw here, so the message is expected to supply one.
    headers.entrySet().stream().forEach(item -> request.addHeader(item.getKey(), item.getValue()));

    //set message entity
    if(request instanceof HttpEntityEnclosingRequest) {
      // Only requests that carry a body (such as POST or PUT) get the entity; a null entity leaves
      // the body unset.
      Object entity = invocation.getMessage().getEntity();
      if(entity != null) {
        Gson gson = DWGsonProvider.getGson();
        String json = gson.toJson(entity);
        StringEntity stringEntity = new StringEntity(json, ContentType.APPLICATION_JSON);
        ((HttpEntityEnclosingRequest)request).setEntity(stringEntity);
      }
    }

    // The response is parsed into entityTypeOfR by the client.
    return client.execute(request, entityTypeOfR);
  }

  private boolean isSameApp(IDWInvTarget invocationTarget) {
    if(invocationTarget instanceof  DWDapInvTarget) {
      DWDapInvTarget dapInvTarget = (DWDapInvTarget)invocationTarget;
      String targetAppId = dapInvTarget.getAppId();
      // The comparison ignores case, and a null target app id yields false.
      return this.appId == null? false: (this.appId.equalsIgnoreCase(targetAppId));
    }
    return false;
  }
}
