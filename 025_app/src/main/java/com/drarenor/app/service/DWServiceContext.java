/*
 * Per-thread holder of request state that service code reaches through the static getContext: ids,
 * profile, token, headers, body, status, timings, logging data and a key-value bag. getContext
 * lazily creates and binds one instance per thread, and remove() is what unbinds it. When profile,
 * token or request headers are unset, the getters first ask the profileAdapter or requestAdapter
 * bean from SpringContextUtils. The bag splits values between a serialized map and a transient
 * one, so deepClone and the byte-array form copy the first through Java serialization and hand
 * over the second as a separate map.
 */
package com.drarenor.app.service;

import com.drarenor.app.adapter.ProfileAdapter;
import com.drarenor.app.adapter.RequestAdapter;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;

public class DWServiceContext implements Serializable
{
    /**
     * A plain ThreadLocal: threads started from this one do not see its context, so work on
     * another thread needs one passed in through setContext, for example from deepClone.
     */
    private static ThreadLocal<DWServiceContext> currentContext = new ThreadLocal<DWServiceContext>();
    private String uuid = null; // RequestId。
    private Map<String, Object> profile = null; // 租戶相關資訊，如 erp, tenant ID, service ID...等。
    
    /**
     * 辨識 Service 所在的 Module 環境。
     */
    @Deprecated
    private String moduleName = null;
    
    private String groupName = null; // 辨識 Service 所在的 Module 環境。
    private List<Long> durations = new ArrayList<Long>(); // 回應時間。
    private boolean async = false; // 辨識處理該 Request 的 Service 是否為非同步。
    private transient Future<?> future = null; // 非同步執行時對應的 Future。
    private String token = null; // Authorize Token。
    private Map<String, Object> requestHeader = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER); // HttpServletRequest 中的 Http Headers。
    private String requestBody = null; // HttpServletRequest 中原始的 Http Request Body。
    private Map<String, Object> responseHeader = new HashMap<String, Object>(); // HttpServletResponse 準備要回覆出的 Http Headers。
    private int statusCode = 200; // 處理該 HttpServletRequest 後預計要回傳給 HttpServletReponse 的 Http Status Code 值。
    private boolean standardResult = true; // 是否以標準格式回覆執行結果。
    private boolean disableResultHandler = true; // 是否啟用 Result Handler；呼叫 disableResultHandler() 後為 false。
    private String traceId; // TraceId。
    private String requestURI; // RequestURI.
    private String digiServiceName = null; //目前的服務名稱。
    private String dataSource; // 目前使用的資料來源名稱。
    protected boolean allowCrossTenant = false;// 是否允許 Cross Tenant
    private Map<String, Object> operateLog = new HashMap<String, Object>(); // 服務流程中用來紀錄操作相關訊息。
    private Map<String, Object> data = new HashMap<String, Object>(); // 提供 Service 跨方法流傳值。
    /**
     * Holds values that set() finds not Serializable; being transient it is skipped by
     * serialization and put back by readContext instead.
     */
    private transient Map<String, Object> nonSerializableData = new HashMap<String, Object>();

    // Handle ServiceContext Instance。
    public static DWServiceContext getContext()
    {
        // The first call on a thread creates and binds a fresh context; later calls return that
        // same instance until remove() or setContext replaces it.
        DWServiceContext context = currentContext.get();
        if (context == null)
        {
            context = new DWServiceContext();
            currentContext.set(context);
        }

        return context;
    }

    public static void setContext(DWServiceContext serviceContext)
    {
        currentContext.set(serviceContext);
    }

    public String getUUID()
    {
        return uuid;
    }

    public void setUUID(String uuid)
    {
        this.uuid = uuid;
    }

    public Map<String, Object> getProfile()
    {
        // Only a null profile consults the adapter; a lookup failure is swallowed and the null
        // field returned, and the adapter's answer is not cached, so each call asks again.
        if (this.profile == null)
        {
            // 當 Profile 要訪問環境資訊時，優先採用 ProfileAdapter。
            ProfileAdapter profileAdapter = null;
            try
            {
                profileAdapter = (ProfileAdapter)SpringContextUtils.getBean("profileAdapter");
            }
            catch (Exception e){}
            if (profileAdapter != null)
                return profileAdapter.getProfile();
        }

        return this.profile;
    }

    public void setProfile(Map<String, Object> profile)
    {
        this.profile = profile;
    }

    public long getDuration()
    {
        if (this.durations != null && !this.durations.isEmpty())
        {
            // Returns the most recently pushed duration; an empty list gives 0.
            return this.durations.get(this.durations.size() - 1);
        }
        else
        {
            return 0;
        }
    }

    public List<Long> getDurations()
    {
        // Read-only view: later pushDuration calls show through it, but callers cannot add or
        // remove entries.
        return Collections.unmodifiableList(this.durations);
    }

    public void pushDuration(long duration)
    {
        this.durations.add(Long.valueOf(duration));
    }

    @Deprecated
    public String getModuleName()
    {
        return moduleName;
    }

    @Deprecated
    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public boolean isAsync()
    {
        return async;
    }

    public void setAsync(boolean async)
    {
        this.async = async;
    }

    public void setFuture(Future<?> future)
    {
        this.future = future;
    }

    public Future<?> getFuture()
    {
        return this.future;
    }

    public String getToken()
    {
        // Same fallback as getProfile: only a null token asks requestAdapter, and its answer is
        // not stored.
        if (token == null)
        {
            // 當 Token 要訪問環境資訊時，優先採用 RequestAdapter。
            RequestAdapter requestAdapter = null;
            try
            {
                requestAdapter = (RequestAdapter)SpringContextUtils.getBean("requestAdapter");
            }
            catch (Exception e){}
            if (requestAdapter != null)
                return requestAdapter.getToken();
        }

        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public Map<String, Object> getRequestHeader()
    {
        // An empty local map, not only the default one, triggers the adapter; a null adapter map
        // becomes a new empty HashMap that is not stored, so writes to it are lost.
        if (this.requestHeader.size() == 0)
        {
            // 當 RequestHeader 要訪問環境資訊時，優先採用 RequestAdapter。
            RequestAdapter requestAdapter = null;
            try
            {
                requestAdapter = (RequestAdapter)SpringContextUtils.getBean("requestAdapter");
            }
            catch (Exception e){}
            if (requestAdapter != null)
            {
                Map<String, Object> requestHeader = requestAdapter.getRequestHeader();
                if (requestHeader == null)
                {
                    return new HashMap<String, Object>();
                }
                else
                {
                    return requestAdapter.getRequestHeader();
                }
            }
        }

        return this.requestHeader;
    }

    public void setRequestHeader(Map<String, Object> requestHeader)
    {
        // Replacing the map drops the case-insensitive lookup of the default TreeMap unless the
        // caller passes such a map.
        this.requestHeader = requestHeader;
    }


    public String getRequestBody()
    {
        return requestBody;
    }

    public void setRequestBody(String requestBody)
    {
        this.requestBody = requestBody;
    }

    public Map<String, Object> getResponseHeader()
    {
        // Returns the live map, so callers add response headers by mutating it.
        return responseHeader;
    }

    public void setResponseHeader(Map<String, Object> responseHeader)
    {
        this.responseHeader = responseHeader;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public boolean getStandardResult()
    {
        return standardResult;
    }

    public void setStandardResult(boolean standardResult)
    {
        this.standardResult = standardResult;
    }

    /**
     * Returns the field as is: true by default and after clear(), false once
     * disableResultHandler() has run.
     */
    public boolean getResultHandlerEnabled()
    {
        return disableResultHandler;
    }

    public void disableResultHandler()
    {
        this.disableResultHandler = false;
    }

    public String getTraceId()
    {
        return traceId;
    }

    public void setTraceId(String traceId)
    {
        this.traceId = traceId;
    }

    public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	public String getDigiServiceName()
    {
        return digiServiceName;
    }

    public void setDigiServiceName(String digiServiceName)
    {
        this.digiServiceName = digiServiceName;
    }
    
    public boolean getAllowCrossTenant()
    {
        return allowCrossTenant;
    }
    
    public void setAllowCrossTenant(boolean allowCrossTenant)
    {
        this.allowCrossTenant = allowCrossTenant;
    }

    public Map<String, Object> getOperateLog()
    {
        return operateLog;
    }

    public void setOperateLog(Map<String, Object> operateLog)
    {
        this.operateLog = operateLog;
    }

    public void set(String key, Object value)
    {
        // Nulls and Serializable values go to data, all others to nonSerializableData, and the key
        // is removed from the other map so it lives in one place; e.g. a java.lang.reflect.Method
        // lands in nonSerializableData.
        if (value == null || value instanceof Serializable)
        {
            this.nonSerializableData.remove(key);
            this.data.put(key, value);
        }
        else
        {
            this.data.remove(key);
            this.nonSerializableData.put(key, value);
        }
    }
    
    public <T> T get(String key, T defaultValue)
    {
        // The transient map is checked first, so a key present there wins even when it maps to
        // null.
        if (this.nonSerializableData.containsKey(key))
        {
            return (T)this.nonSerializableData.get(key);
        }
        
        Object value = this.data.get(key);
        // A missing key and a key stored with null both yield defaultValue.
        if (value == null)
        {
            value = defaultValue;
        }
        
        return (T)value;
    }

    public <T> T get(String key)
    {
        if (this.nonSerializableData.containsKey(key))
        {
            return (T)this.nonSerializableData.get(key);
        }
        
        return (T)this.data.get(key);
    }

    public Object remove(String key)
    {
        // Returns null both for an absent key and for a key stored with null.
        if (this.data.containsKey(key))
        {
            return this.data.remove(key);
        }
        else if (this.nonSerializableData.containsKey(key))
        {
            return this.nonSerializableData.remove(key);    
        }
        
        return null;
    }

    public void remove()
    {
        // Unbinds whatever context the current thread holds, even if it is not this instance; this
        // object keeps its contents, and the next getContext on the thread creates a new one.
        currentContext.remove();
    }
    
    @Deprecated
    public void clear()
    {
        this.uuid = null;
        this.moduleName = null;
        this.groupName = null;
        this.dataSource = null;
        this.allowCrossTenant = false;
        this.profile = null;
        this.durations.clear();
        this.async = false;
        this.future = null;
        this.token = null;
        // Unlike the field initializer this is a case-sensitive HashMap, so header lookups after
        // clear() depend on exact case.
        this.requestHeader = new HashMap<String, Object>();
        this.requestBody = null;
        this.responseHeader = new HashMap<String, Object>();
        this.statusCode = 200;
        this.standardResult = true;
        this.disableResultHandler = true;
        this.traceId = null;
        this.requestURI = null;
        this.digiServiceName = null;
        this.operateLog = new HashMap<String, Object>();
        this.data = new HashMap<String, Object>();
        this.nonSerializableData = new HashMap<String, Object>();
    }

    public DWServiceContext deepClone() throws Exception
    {
        // Serialize-then-read copy: serializable fields are duplicated deeply, nonSerializableData
        // gets a new map holding the same value objects, and future is null in the clone. A
        // non-serializable object anywhere in profile, data, operateLog or the headers makes
        // writeObject throw NotSerializableException.
        return readContext(this.deepCloneAsByteArrayOutputStream(), this.nonSerializableData);
    }

    /**
     * The serializable part of this context as bytes; the non-serializable data travels apart.
     */
    public ByteArrayOutputStream deepCloneAsByteArrayOutputStream() throws Exception
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ObjectOutputStream objOutput = new ObjectOutputStream(output);
        objOutput.writeObject(this);
        return output;
    }

    public Map<String, Object> getNonSerializableData()
    {
        return this.nonSerializableData;
    }

    /**
     * Makes the current thread's context from bytes written by deepCloneAsByteArrayOutputStream.
     */
    public static void setContext(ByteArrayOutputStream output, Map<String, Object> nonSerializableData) throws Exception
    {
        setContext(readContext(output, nonSerializableData));
    }

    private static DWServiceContext readContext(ByteArrayOutputStream output, Map<String, Object> nonSerializableData) throws Exception
    {
        ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
        ObjectInputStream objInput = new ObjectInputStream(input);
        // Deserialization leaves transient fields null, so nonSerializableData is replaced right
        // after and future stays null.
        DWServiceContext clonedContext = (DWServiceContext)objInput.readObject();
        // A copy, so later puts on either context do not reach the other; a null map here throws
        // NullPointerException.
        clonedContext.nonSerializableData = new HashMap<String, Object>(nonSerializableData);
        
        return clonedContext;
    }

    public String getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(String dataSource)
    {
        this.dataSource = dataSource;
    }
    
    public static void main(String[] params) throws Exception
    {
        // Demonstration: a Method is not Serializable, so set() keeps it in nonSerializableData
        // and it reaches the clone through the copied map rather than through serialization.
        Method method = DWServiceContext.class.getDeclaredMethod("deepClone");
        DWServiceContext.getContext().set("test", method);
        
        DWServiceContext cloneContext = DWServiceContext.getContext().deepClone();
        System.out.println("test = "+cloneContext.get("test"));
        
        System.out.println("done!");    
    }
}
