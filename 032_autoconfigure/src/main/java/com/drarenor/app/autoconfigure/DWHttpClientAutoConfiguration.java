/*
 * Builds the shared Apache HTTP client and its retry machinery from Spring environment properties.
 * The properties bean reads pool, timeout, keep-alive, eviction and app-auth settings. A retry
 * config provider, API info provider, host-to-appId mapper and retry properties feed one retry
 * manager. That manager backs the request retry handler and one of two response-retry beans chosen
 * by dwHttpRetryMappingMode. The source client combines these with a pooled connection manager and
 * an optional load-balance route, and the dw-httpclient bean wraps it. Some beans also publish
 * themselves through static setters or fill static deserializer registries, so creation order is
 * enforced with @DependsOn.
 */
package com.drarenor.app.autoconfigure;

import com.drarenor.app.common.DWAdapterConfigUtils;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.gateway.service.permission.DWSecurityInterceptor;
import com.drarenor.http.client.DWConnectKeepAliveStrategy;
import com.drarenor.http.client.DWDefaultAPIResponseRetryStrategy;
import com.drarenor.http.client.DWDefaultHttpRequestRetryHandler;
import com.drarenor.http.client.DWHTTPHostAppIdMapper;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.DWHttpClientProperties;
import com.drarenor.http.client.DWHttpResponseInterceptor;
import com.drarenor.http.client.DWHttpRetryArithmeticSequenceBackoff;
import com.drarenor.http.client.DWHttpRetryManager;
import com.drarenor.http.client.DWHttpRetryProperties;
import com.drarenor.http.client.DWHttpRetrySimpleBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.drarenor.http.client.condition.DWHttpRetryExMessageKeywordsCondition;
import com.drarenor.http.client.condition.DWHttpRetryResponseStatusesCondition;
import com.drarenor.http.client.config.DWDAPPlatformHttpRetryConfigProvider;
import com.drarenor.http.client.config.DWHttpAPIInfoProvider;
import com.drarenor.http.client.config.DWHttpRetryConfigProvider;
import com.drarenor.http.client.config.apollo.DWApolloHttpAPIInfoProvider;
import com.drarenor.http.client.spring.DWSpringPKVRuleHostAppIdMapMapper;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;
import com.drarenor.http.serializer.DWHttpRetryConditionDeserializer;
import com.drarenor.loadbalance.client.httpclient.DWAttemptHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWDefaultHttpLoadbalanceRoute;
import com.drarenor.loadbalance.client.httpclient.DWHttpClientBuild;
import com.drarenor.loadbalance.client.httpclient.DWMainExecWrapperFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.Ordered;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.Environment;

@Configuration
@DependsOn({
        "httpClientConfigProvider",
        "httpClientRequestContextProvider",
        "httpClientResourceBundleProvider",
        "dw-json-config",
        "dw-spring-context-utils",
})
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class DWHttpClientAutoConfiguration {
    // Each of these names is used together by an @Bean, its @ConditionalOnMissingBean and the
    // @Qualifier on consumers, so an application replaces a component by defining its own bean
    // under the same name.
    public static final String BEAN_NAME_DW_HTTPCLIENT_HOST_API_MAPPER        = "dw-httpclient-host-api-mapper";
    public static final String BEAN_NAME_DW_HTTPCLIENT_RETRY_CONFIG_PROVIDER  = "dw-httpclient-retry-config-provider";
    public static final String BEAN_NAME_DW_HTTPCLIENT_API_INFO_PROVIDER      = "dw-httpclient-api-info-provider";
    public static final String BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER          = "dw-httpclient-retry-manager";
    public static final String BEAN_NAME_DW_HTTPCLIENT_RETRY_PROPERTIES       = "dw-httpclient-retry-properties";
    public static final String BEAN_NAME_DW_HTTPCLIENT_RESPONSE_INTERCEPTOR   = "dw-httpclient-response-interceptor";
    public static final String BEAN_NAME_DW_HTTPCLIENT_RESPONSE_RETRY_STRATEGY = "dw-httpclient-response-retry-strategy";
    public static final String BEAN_NAME_DW_HTTPCLIENT_REQUEST_RETRY_HANDLER  = "dw-httpclient-request-retry-handler";

    @Bean({"dw-http-client-properties"})
    public DWHttpClientProperties getHttpClientProperties(Environment environment){
        DWHttpClientProperties properties = new DWHttpClientProperties();
        // With dap.http.client.config.prefix unset the prefix is "dw", giving keys such as
        // dwHttpConnectionConfigMaxTotal (default 20); setting the prefix to "abc" reads
        // abcHttpConnectionConfigMaxTotal instead. Integer.parseInt throws NumberFormatException
        // on a non-numeric value, which fails bean creation.
        String connPropertyPrefix = environment.getProperty("dap.http.client.config.prefix","dw") + "HttpConnectionConfig";
        properties.setMaxTotal(Integer.parseInt(environment.getProperty(connPropertyPrefix+"MaxTotal","20")));
        properties.setDefaultMaxPerRoute(Integer.parseInt(environment.getProperty(connPropertyPrefix+"DefaultMaxPerRoute","10")));
        properties.setValidateAfterInactivity(Integer.parseInt(environment.getProperty(connPropertyPrefix+"ValidateAfterInactivity","2000")));

        String requestPropertyPrefix = environment.getProperty("dap.http.client.config.prefix","dw") + "HttpRequestConfig";
        // The -1 defaults reach RequestConfig unchanged, where Apache HttpClient treats a negative
        // timeout as undefined and falls back to the system default.
        properties.setConnectionRequestTimeout(Integer.parseInt(environment.getProperty(requestPropertyPrefix+"ConnectionRequestTimeout","-1")));
        properties.setConnectTimeout(Integer.parseInt(environment.getProperty(requestPropertyPrefix+"ConnectTimeout","-1")));
        properties.setSocketTimeout(Integer.parseInt(environment.getProperty(requestPropertyPrefix+"SocketTimeout","-1")));

        String appId = environment.getProperty("appId");
        properties.setAppId(appId);
        properties.setIamUrl(environment.getProperty("iamUrl"));
        properties.setIamApToken(environment.getProperty("iamApToken",""));
        properties.setTokenMode(environment.getProperty("serverHttpTokenmode", "IAM"));

        String keepAliveTimeoutString =environment.getProperty("dwHttpKeepAliveTimeout");
        // Without dwHttpKeepAliveTimeout the strategy stays as the properties object left it, and
        // getHttpClientSource substitutes a default DWConnectKeepAliveStrategy if it is null.
        if(keepAliveTimeoutString!=null){
            DWConnectKeepAliveStrategy connectionKeepAliveStrategy = new DWConnectKeepAliveStrategy();
            connectionKeepAliveStrategy.setKeepAliveTimeout(Integer.parseInt(keepAliveTimeoutString));
            properties.setConnectionKeepAliveStrategy(connectionKeepAliveStrategy);
        }

        // 在环境变量中设置 dwHttpEvictExpiredConnections = true 即可启用
        String evictExpiredConnectionsString = environment.getProperty("dwHttpEvictExpiredConnections");
        // Boolean.parseBoolean returns false for null or any text other than a case-insensitive
        // "true", so eviction stays off unless that exact value is set.
        properties.setEvictExpiredConnections(Boolean.parseBoolean(evictExpiredConnectionsString));

        String evictIdleConnectionsMaxIdleTimeString = environment.getProperty("dwHttpEvictIdleConnectionsMaxIdleTime");
        // Left unset when the property is absent; the builder only enables idle eviction for a
        // non-null value, read as milliseconds.
        if(evictIdleConnectionsMaxIdleTimeString!=null) {
            properties.setEvictIdleConnectionsMaxIdleTime(Long.parseLong(evictIdleConnectionsMaxIdleTimeString));
        }
        properties.setIamApSecret(environment.getProperty("iamApSecret",""));
        String globalEnabledString = environment.getProperty("dap.app-auth.auto-attach.enabled");
        String httpEnabledString = environment.getProperty("dap.app-auth.auto-attach.http.enabled");

        // http > 全域 > 预设，预设值是false
        String mergedEnabledString = (httpEnabledString != null)? httpEnabledString : globalEnabledString;
        // Because a non-null http value wins outright, http.enabled=false with the global flag
        // true still yields false; with neither set, parseBoolean(null) gives false.
        properties.getAttachAppAuthInfoProperties().setEnabled(Boolean.parseBoolean(mergedEnabledString));

        // Despite its name this set holds the excluded app IDs. For "a, b ,c" the split and trim
        // give {"a","b","c"}; an empty property keeps the empty immutable set.
        Set<String> includeAppIdSet = Collections.emptySet();
        String excludeAppIds = environment.getProperty("dap.app-auth.auto-attach.http.exclude", "");
        if (excludeAppIds.length() > 0) {
            final List<String> tempList = Arrays.asList(excludeAppIds.split(","));
            includeAppIdSet = tempList.stream().map(String::trim).collect(Collectors.toSet());
        }
        properties.getAttachAppAuthInfoProperties().setExcludeAppIdSet(includeAppIdSet);


        // The same instance is handed to the static setter before it is returned, so the
        // statically held properties match the bean.
        DWHttpClientProperties.setProperties(properties);
        return properties;
    }

    // This handler becomes the client's HttpRequestRetryHandler, which Apache HttpClient consults
    // after an I/O exception to decide whether to resend; its decisions come from the shared retry
    // manager.
    @Bean(BEAN_NAME_DW_HTTPCLIENT_REQUEST_RETRY_HANDLER)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_REQUEST_RETRY_HANDLER)
    public DWDefaultHttpRequestRetryHandler getDefaultHttpRequestRetryHandler(@Qualifier(BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER) DWHttpRetryManager retryManager){
        return new DWDefaultHttpRequestRetryHandler(retryManager);
    }

    // Created only when dwHttpRetryMappingMode is exactly "legacy"; the client then adds it last
    // in the response interceptor chain instead of using a retry strategy.
    @Bean(BEAN_NAME_DW_HTTPCLIENT_RESPONSE_INTERCEPTOR)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_RESPONSE_INTERCEPTOR)
    @ConditionalOnProperty(value = "dwHttpRetryMappingMode" , havingValue = "legacy")
    public DWHttpResponseInterceptor getDWHttpResponseInterceptor(@Qualifier(BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER) DWHttpRetryManager retryManager){
        return new DWHttpResponseInterceptor(retryManager);
    }

    // Created for "new" or when the property is missing. Any other value, such as "foo", creates
    // neither this nor the legacy interceptor, and getHttpClientSource then throws.
    @Bean(BEAN_NAME_DW_HTTPCLIENT_RESPONSE_RETRY_STRATEGY)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_RESPONSE_RETRY_STRATEGY)
    @ConditionalOnProperty(value = "dwHttpRetryMappingMode" , havingValue = "new", matchIfMissing = true)
    public DWDefaultAPIResponseRetryStrategy getDefaultAPIResponseRetryStrategy(@Qualifier(BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER) DWHttpRetryManager retryManager) {
        return new DWDefaultAPIResponseRetryStrategy(retryManager);
    }

    @Bean(name = "dw-httpclient-source")
    @DependsOn({
            // Naming the retry manager forces it, and its static registration, to exist before the
            // client is built.
            BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER,
    })
    public HttpClient getHttpClientSource(
            DWHttpClientProperties httpClientProperties ,
            ApplicationContext applicationContext,
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_REQUEST_RETRY_HANDLER) HttpRequestRetryHandler httpRequestRetryHandler,
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_RESPONSE_INTERCEPTOR) @Autowired(required = false) HttpResponseInterceptor httpResponseInterceptor,
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_RESPONSE_RETRY_STRATEGY) @Autowired(required = false) ServiceUnavailableRetryStrategy httpResponseRetryStrategy,
            @Qualifier("dwDefaultMainExecWrapperFactory") @Autowired(required = false) DWMainExecWrapperFactory dwMainExecWrapperFactory
    ){
        // 响应重试的 Interceptor 与 Strategy 至少需要其一
        if(httpResponseInterceptor == null && httpResponseRetryStrategy == null){
            // Fails startup rather than building a client with no response-retry handling, e.g.
            // when dwHttpRetryMappingMode has an unrecognised value.
            throw new NoSuchBeanDefinitionException(
                    String.format("DWHttpClient Required Bean %s(type=%s) or %s(type=%s)",
                            BEAN_NAME_DW_HTTPCLIENT_RESPONSE_RETRY_STRATEGY, ServiceUnavailableRetryStrategy.class.getName(),
                            BEAN_NAME_DW_HTTPCLIENT_RESPONSE_INTERCEPTOR, HttpResponseInterceptor.class.getName()
                    )
            );
        }
        if(httpClientProperties==null){
            httpClientProperties = new DWHttpClientProperties();
        }
        HttpRoutePlanner routePlanner = null;
        try {
            //依次找寻 "dwAttemptHttpLoadbalanceRoute", "dwDefaultHttpLoadbalanceRoute"
            //若有找到后就使用该Bean来配置HttpRoutePlanner给HttpClientBuild

            routePlanner = applicationContext.getBean("dwAttemptHttpLoadbalanceRoute", DWAttemptHttpLoadbalanceRoute.class);
        }
        catch (NoSuchBeanDefinitionException ex){
            try {
                // If neither route bean exists, routePlanner stays null and the builder keeps its
                // own default route planning.
                routePlanner = applicationContext.getBean("dwDefaultHttpLoadbalanceRoute", DWDefaultHttpLoadbalanceRoute.class);
            }catch (NoSuchBeanDefinitionException ignoredEx){}
        }

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // 关闭池中闲置超过 120 秒的连接
        cm.closeIdleConnections(120, TimeUnit.SECONDS);
        // With the defaults of 20 total and 10 per route, two busy hosts can each hold 10
        // connections and together fill the pool.
        cm.setMaxTotal(httpClientProperties.getMaxTotal());
        cm.setDefaultMaxPerRoute(httpClientProperties.getDefaultMaxPerRoute());
        /*
            validateAfterInactivity > 0  启用了连接检查
            validateAfterInactivity < 0  关闭连接检查
            validateAfterInactivity = 0  每次都会检查连接
        */
        cm.setValidateAfterInactivity(httpClientProperties.getValidateAfterInactivity());

        // Timeouts come from the properties bean, so with the -1 defaults no explicit connect,
        // socket or pool-wait timeout is set.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(httpClientProperties.getConnectTimeout())
                .setSocketTimeout(httpClientProperties.getSocketTimeout())
                .setConnectionRequestTimeout(httpClientProperties.getConnectionRequestTimeout()).build();

        // A keep-alive strategy is always installed, the configured one or a default
        // DWConnectKeepAliveStrategy.
        ConnectionKeepAliveStrategy keepAliveStrategy = httpClientProperties.getConnectionKeepAliveStrategy();
        if(keepAliveStrategy==null) {
            keepAliveStrategy=new DWConnectKeepAliveStrategy();
        }
        HttpClientBuilder httpClientBuilder = null;
        // Without a dwDefaultMainExecWrapperFactory bean the stock builder is used; otherwise
        // DWHttpClientBuild.create returns an HttpClientBuilder built around the factory's
        // wrapper, so every setting below applies the same way in both branches.
        if (dwMainExecWrapperFactory == null) {
            httpClientBuilder = HttpClients.custom();
        } else {
            httpClientBuilder = DWHttpClientBuild.create(dwMainExecWrapperFactory.getWrapper());
        }
        // The security interceptor is put at the head of its chain so it runs before later-added
        // interceptors; the retry handler, pool, default request config and keep-alive strategy
        // are installed together.
        httpClientBuilder.addInterceptorFirst(new DWSecurityInterceptor())
                .setRetryHandler(httpRequestRetryHandler)
                .setConnectionManager(cm)
                .setDefaultRequestConfig(requestConfig)
                .setKeepAliveStrategy(keepAliveStrategy);
        // When both response-retry beans are present the strategy wins and the interceptor is
        // never added; the earlier check guarantees at least one is non-null here.
        if(httpResponseRetryStrategy!=null){
            httpClientBuilder.setServiceUnavailableRetryStrategy(httpResponseRetryStrategy);
        }
        else {
            httpClientBuilder.addInterceptorLast(httpResponseInterceptor);
        }

        if(httpClientProperties.isEvictExpiredConnections()){
            // In Apache HttpClient this makes the built client run a background evictor thread
            // that closes expired pooled connections.
            httpClientBuilder.evictExpiredConnections();
        }
        Long maxIdleTime = httpClientProperties.getEvictIdleConnectionsMaxIdleTime();
        if(maxIdleTime!=null){
            // For example dwHttpEvictIdleConnectionsMaxIdleTime=30000 closes pooled connections
            // idle for more than 30 seconds.
            httpClientBuilder.evictIdleConnections(maxIdleTime,TimeUnit.MILLISECONDS);
        }

        if(null != routePlanner) {
            httpClientBuilder.setRoutePlanner(routePlanner);
        }

        // The built client takes over the connection manager created above; no other reference to
        // the pool is kept here.
        HttpClient httpClient = httpClientBuilder.build();

        return httpClient;
    }

    // The @DependsOn entries make the properties bean and the deserializer registrations run
    // before this client exists, and the DWAdapterConfigUtils parameter likewise forces that bean
    // to be created first.
    @Bean("dw-httpclient")
    @DependsOn({
            "dw-http-client-properties",
            "dw-httpclient-retry-backoff-deserializer",
    })
    public DWHttpClient getDWHttpClient(@Qualifier("dw-httpclient-source") HttpClient source, DWAdapterConfigUtils adapterConfigUtils,
                                        @Value("${dwloadBalanceEnable:#{null}}")String loadBalanceEnableStr,
                                        @Value("${dwhttpClient.loadbalance.enable:#{null}}") String httpclientLoadBalanceEnbaleStr ){
        DWHttpClient dwHttpClient = new DWHttpClient(source);
        // Both strings are null when their keys are missing, because the @Value defaults are
        // #{null} rather than a failing lookup; initLoadBalance receives them as they are.
        dwHttpClient.initLoadBalance(loadBalanceEnableStr , httpclientLoadBalanceEnbaleStr);
        return dwHttpClient;
    }

    @Bean(name = "dw-httpclient-retry-backoff-deserializer")
    public DWHttpRetryBackoffDeserializer getBackoffDeserializer(DWAdapterConfigUtils adapterConfigUtils){
        // These calls fill static registries: the two condition classes for condition
        // deserialization, a Gson type adapter for DWHttpRetryCondition, and backoff names such as
        // "simple" mapped to DWHttpRetrySimpleBackoff. They must run before any retry config is
        // parsed, which is why other beans name this one in @DependsOn.
        DWHttpRetryConditionDeserializer.register(DWHttpRetryResponseStatusesCondition.class);
        DWHttpRetryConditionDeserializer.register(DWHttpRetryExMessageKeywordsCondition.class);
        DWGsonProvider.registerTypeAdapter(DWHttpRetryCondition.class, new DWHttpRetryConditionDeserializer());

        DWHttpRetryBackoffDeserializer.register("simple", DWHttpRetrySimpleBackoff.class);
        DWHttpRetryBackoffDeserializer.register("arithmeticSequence", DWHttpRetryArithmeticSequenceBackoff.class);
        return new DWHttpRetryBackoffDeserializer();
    }

    @Bean(name = BEAN_NAME_DW_HTTPCLIENT_RETRY_CONFIG_PROVIDER)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_RETRY_CONFIG_PROVIDER)
    @DependsOn({
            "dw-httpclient-retry-backoff-deserializer",
    })
    public DWHttpRetryConfigProvider getRetryConfigProvider(){
        // Its @DependsOn ensures the condition and backoff registrations exist before this
        // provider can load any retry configuration.
        return new DWDAPPlatformHttpRetryConfigProvider();
    }

    @Bean(name = BEAN_NAME_DW_HTTPCLIENT_API_INFO_PROVIDER)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_API_INFO_PROVIDER)
    public DWHttpAPIInfoProvider getApiInfoProvider(Environment environment){
        // mdcUrl is null when the property is missing and is passed on unchanged.
        final String mdcUrl = environment.getProperty("mdcUrl");
        return new DWApolloHttpAPIInfoProvider(mdcUrl);
    }

    @Bean(name = BEAN_NAME_DW_HTTPCLIENT_HOST_API_MAPPER)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_HOST_API_MAPPER)
    public DWHTTPHostAppIdMapper getDWHTTPHostAppIdMapper(AbstractEnvironment abstractEnvironment){
        // The mapper receives the whole environment, so injection requires the active Environment
        // to be an AbstractEnvironment subclass, as Spring's standard environments are.
        DWHTTPHostAppIdMapper mapper = new DWSpringPKVRuleHostAppIdMapMapper(abstractEnvironment);
        return mapper;
    }

    @Bean(name = BEAN_NAME_DW_HTTPCLIENT_RETRY_PROPERTIES)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_RETRY_PROPERTIES)
    public DWHttpRetryProperties getHttpRetryProperties(Environment environment){
        // Defaults: EAI API default config on, general API default config off, idempotence check
        // off, forced retry of NoHttpResponseException and UnknownHostException on. Any value
        // other than a case-insensitive "true" reads as false, so "yes" turns a default-on flag
        // off.
        final DWHttpRetryProperties retryProperties = new DWHttpRetryProperties();
        retryProperties.setEaiAPIDefaultConfigEnabled(Boolean.parseBoolean(environment.getProperty("dwhttpclient.retry.eai-api.default-config.enabled", "true")));
        retryProperties.setGeneralAPIDefaultConfigEnabled(Boolean.parseBoolean(environment.getProperty("dwhttpclient.retry.general-api.default-config.enabled", "false")));
        retryProperties.setUserConfigCheckIdempotence(Boolean.parseBoolean(environment.getProperty("dwhttpclient.retry.user-config.check-idempotence", "false")));
        retryProperties.setForceToRetryNoHttpResponseException(Boolean.parseBoolean(environment.getProperty("dwhttpclient.retry.force-to-retry-no-http-response-exception.enabled", "true")));
        retryProperties.setForceToRetryUnknownHostException(Boolean.parseBoolean(environment.getProperty("dwhttpclient.retry.force-to-retry-unknown-host-exception.enabled", "true")));
        return retryProperties;
    }

    @Bean(name = BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER)
    @ConditionalOnMissingBean(name = BEAN_NAME_DW_HTTPCLIENT_RETRY_MANAGER)
    public DWHttpRetryManager getHttpRetryManager(
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_RETRY_CONFIG_PROVIDER) DWHttpRetryConfigProvider retryConfigProvider,
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_API_INFO_PROVIDER) DWHttpAPIInfoProvider apiInfoProvider,
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_HOST_API_MAPPER) DWHTTPHostAppIdMapper hostAppIdMapper,
            @Qualifier(BEAN_NAME_DW_HTTPCLIENT_RETRY_PROPERTIES) DWHttpRetryProperties retryProperties
    ){
        // The manager combines the four qualified collaborators, so replacing any one of those
        // named beans changes retry behaviour for every client built from it.
        final DWHttpRetryManager manager = new DWHttpRetryManager(retryConfigProvider, apiInfoProvider, hostAppIdMapper, retryProperties);
        // Also stored through the static setter, so the statically held manager is this bean
        // instance once it has been created.
        DWHttpRetryManager.setDWHttpRetryManager(manager);
        return manager;
    }

}
