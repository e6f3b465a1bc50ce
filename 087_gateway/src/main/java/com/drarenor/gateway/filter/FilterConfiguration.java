/*
 * Registers the gateway's servlet filters with Spring Boot, each through a FilterRegistrationBean
 * that fixes its URL patterns and its order, with lower numbers running first. The nested
 * configurations are switched on by the EAI, RestfulStandard, RestfulService and CAC profiles, so
 * only the chains of the active profiles exist. On each path the locate filters run in the low
 * order range, and the security context, anonymous, token and permission filters run from 99999
 * upward. For example, /restful/service/x under RestfulService passes StandardHeaderFilter,
 * ServiceUrlRuleFilter, DWHeaderLocateFilter and DWMethodLocateFilter, then the filters from 99999
 * up.
 */
package com.drarenor.gateway.filter;

import com.drarenor.gateway.service.permission.DWSecurityContextInitFilter;
import com.drarenor.gateway.service.permission.DWServicePermissionFilter;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.util.DWAPIPermissionUtil;
import com.drarenor.service.permission.auth.DWIAMAuthorizationVerifier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class FilterConfiguration {
    /**
     * Integer.MIN_VALUE is the lowest possible order, so no registration in this class can sort
     * ahead of the sidecar filter.
     */
    private static final int SIDECAR_PROTOCAL_FILTER_ORDER = Integer.MIN_VALUE;

    /**
     * One above the sidecar order, so where a path matches both, the sidecar filter runs first and
     * this one second, ahead of every rule and locate filter.
     */
    private static final int STANDARD_HEADER_FILTER_ORDER = Integer.MIN_VALUE + 1;

    /**
     * The blocks 0–2, 100–101 and 200–201 belong to the RestfulService, RestfulStandard and EAI
     * paths; inside each block the rule or health-check filter runs before the locate filters that
     * follow it.
     */
    private static final int SERVICE_URL_RULE_FILTER_ORDER = 0;
    private static final int DWHEADER_LOCATE_FILTER_ORDER = 1;
    private static final int DWMETHOD_LOCATE_FILTER_ORDER = 2;

    private static final int RESTFUL_URL_RULE_FILTER_ORDER = 100;
    private static final int DWRESTFULMETHOD_LOCATE_FILTER_ORDER = 101;

    private static final int EAI_HEALTH_CHECK_FILTER_ORDER = 200;
    private static final int DWEAISERVICEMETHOD_LOCATE_FILTER_ORDER = 201;

    /**
     * Every value from here up sits far above the locate blocks, so all locate filters on a path
     * have run before the anonymous, token and permission filters see the request.
     */
    private static final int ALLOW_ANONYMOUS_FILTER_ORDER = 100000;
    private static final int TOKEN_FILTER_ORDER = 100001;
    private static final int CAC_FILTER_ORDER = 100002;
    /**
     * CAC, request standardization and service permission all use 100002, so these constants alone
     * do not decide which of them runs first on a path they share.
     */
    private static final int REQUEST_STANDARDIZATION_FILTER_ORDER = 100002;

    /**
     * The security context is restored before the token check sets its profile; the service
     * permission check reads that profile and the located targetAPI.
     */
    private static final int SECURITY_CONTEXT_INIT_FILTER_ORDER = 99999;
    /**
     * Being above TOKEN_FILTER_ORDER keeps the permission check after TokenFilter on every path
     * both cover.
     */
    private static final int SERVICE_PERMISSION_FILTER_ORDER = 100002;

    @Configuration
    public static class SidecarProtocalConfiguration{

        @Bean
        public FilterRegistrationBean<SidecarProtocalFilter> sidecarProtocalFilter(){
            FilterRegistrationBean<SidecarProtocalFilter> retVal =
                    new FilterRegistrationBean<>();
            // The instance set here is built with new by this method rather than fetched from the
            // context, unlike the locate and token filters below.
            retVal.setFilter(new SidecarProtocalFilter());
            retVal.addUrlPatterns("/sidecar/*");
            retVal.setOrder(SIDECAR_PROTOCAL_FILTER_ORDER);
            return retVal;
        }
    }

    /**
     * Active only under the EAI profile; the health check and the service locator both match the
     * path from EaiRestfulUrlUtils.getUrl(), and the health check runs first at 200.
     */
    @Configuration
    @Profile({"EAI"})
    public static class EaiConfiguration{
        @Autowired
        private ApplicationContext context;

        @Bean
        public FilterRegistrationBean<EaiHealthCheckFilter> eaiHealthCheckFilter(){
            FilterRegistrationBean<EaiHealthCheckFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(new EaiHealthCheckFilter());
            retVal.addUrlPatterns(EaiRestfulUrlUtils.getUrl());
            retVal.setOrder(EAI_HEALTH_CHECK_FILTER_ORDER);
            return retVal;
        }

        // Declared as a bean so that the registration below can fetch the container-managed
        // instance through context.getBean instead of building its own.
        @Bean
        public DWEaiServiceMethodLocateFilter dwEaiMethodLocateFilterBean(){
            return new DWEaiServiceMethodLocateFilter();
        }

        @Bean
        public FilterRegistrationBean<DWEaiServiceMethodLocateFilter> dwEaiMethodLocateFilter(){
            FilterRegistrationBean<DWEaiServiceMethodLocateFilter> retVal =
                    new FilterRegistrationBean<>();
            // getBean by type needs exactly one DWEaiServiceMethodLocateFilter bean in the
            // context; with two, the lookup throws instead of choosing one.
            retVal.setFilter(context.getBean(DWEaiServiceMethodLocateFilter.class));
            retVal.addUrlPatterns(EaiRestfulUrlUtils.getUrl());
            retVal.setOrder(DWEAISERVICEMETHOD_LOCATE_FILTER_ORDER);
            return retVal;
        }

        @Bean
        public DWEaiCallbackMethodLocateFilter dwEaiCallbackMethodLocateFilterBean(){
            return new DWEaiCallbackMethodLocateFilter();
        }

        @Bean
        public FilterRegistrationBean<DWEaiCallbackMethodLocateFilter> dwEaiCallbackMethodLocateFilter(){
            FilterRegistrationBean<DWEaiCallbackMethodLocateFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(DWEaiCallbackMethodLocateFilter.class));
            // This registration covers only the exact callback path (/eai/callback by default), and
            // the service locator above covers only the EAI path (/eai by default), both as
            // EaiRestfulUrlUtils builds them from the settings. Neither pattern matches the other path.
            retVal.addUrlPatterns(EaiRestfulUrlUtils.getCallbackUrl());
            // Reusing order 201 gives no ordering between the two locators; none is needed while
            // their patterns cover different paths.
            retVal.setOrder(DWEAISERVICEMETHOD_LOCATE_FILTER_ORDER);
            return retVal;
        }
    }

    @Configuration
    @Profile({"RestfulStandard"})
    public static class RestfulStandardConfiguration{
        @Autowired
        private ApplicationContext context;

        @Bean
        public FilterRegistrationBean<RestfulUrlRuleFilter> restfulUrlRuleFilter(){
            FilterRegistrationBean<RestfulUrlRuleFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(new RestfulUrlRuleFilter());
            retVal.addUrlPatterns("/restful/standard/*");
            retVal.setOrder(RESTFUL_URL_RULE_FILTER_ORDER);
            return retVal;
        }

        @Bean
        public DWRestfulMethodLocateFilter dwRestfulMethodLocateFilterBean(){
            return new DWRestfulMethodLocateFilter();
        }

        @Bean
        public FilterRegistrationBean<DWRestfulMethodLocateFilter> dwRestfulMethodLocateFilter(){
            FilterRegistrationBean<DWRestfulMethodLocateFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(DWRestfulMethodLocateFilter.class));
            retVal.addUrlPatterns("/restful/standard/*");
            retVal.setOrder(DWRESTFULMETHOD_LOCATE_FILTER_ORDER);
            return retVal;
        }
    }

    @Configuration
    @Profile({"RestfulService"})
    public static class RestfulServiceConfiguration{
        @Autowired
        private ApplicationContext context;

        // ServiceUrlRuleFilter is built with new, unlike the two locators, which are taken from
        // the context.
        @Bean
        public FilterRegistrationBean<ServiceUrlRuleFilter> serviceUrlRuleFilter(){
            FilterRegistrationBean<ServiceUrlRuleFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(new ServiceUrlRuleFilter());
            retVal.addUrlPatterns("/restful/service/*");
            retVal.setOrder(SERVICE_URL_RULE_FILTER_ORDER);
            return retVal;
        }

        @Bean
        public DWHeaderLocateFilter dwHeaderLocateFilterBean() {
            return new DWHeaderLocateFilter();
        }

        @Bean
        public FilterRegistrationBean<DWHeaderLocateFilter> dwHeaderLocateFilter() {
            FilterRegistrationBean<DWHeaderLocateFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(DWHeaderLocateFilter.class));
            retVal.addUrlPatterns("/restful/service/*");
            retVal.setOrder(DWHEADER_LOCATE_FILTER_ORDER);
            return retVal;
        }

        @Bean
        public DWMethodLocateFilter dwMethodLocateFilterBean(){
            return new DWMethodLocateFilter();
        }

        @Bean
        public FilterRegistrationBean<DWMethodLocateFilter> dwMethodLocateFilter(){
            FilterRegistrationBean<DWMethodLocateFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(DWMethodLocateFilter.class));
            retVal.addUrlPatterns("/restful/service/*");
            retVal.setOrder(DWMETHOD_LOCATE_FILTER_ORDER);
            return retVal;
        }

        // Ordered with the token-stage filters rather than the locate block, so it runs after
        // TokenFilter (100001) and after the security context filter (99999).
        @Bean
        public FilterRegistrationBean<RequestStandardizationFilter> requestStandardizationFilter(){
            FilterRegistrationBean<RequestStandardizationFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(new RequestStandardizationFilter());
            retVal.addUrlPatterns("/restful/service/*");
            retVal.setOrder(REQUEST_STANDARDIZATION_FILTER_ORDER);
            return retVal;
        }
    }

    /**
     * Active when any of the three path profiles is on; its filters cover the paths of all three,
     * including paths whose profile is off, because urlPatterns is fixed.
     */
    @Configuration
    @Profile({"RestfulService", "RestfulStandard", "EAI"})
    public static class TokenConfiguration {
        @Autowired
        private ApplicationContext context;
        // Built when this configuration object is created, so the EAI URL helpers are called even
        // when the EAI profile is off; unlike the permission patterns, this list includes the
        // callback path.
        private String[] urlPatterns = {"/restful/service/*", "/restful/standard/*", EaiRestfulUrlUtils.getUrl(),
                EaiRestfulUrlUtils.getCallbackUrl()};

        @Bean
        public AllowAnonymousFilter allowAnonymousFilterBean(){
            return new AllowAnonymousFilter();
        }

        @Bean
        public FilterRegistrationBean<AllowAnonymousFilter> allowAnonymousFilter(){
            FilterRegistrationBean<AllowAnonymousFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(AllowAnonymousFilter.class));
            retVal.addUrlPatterns(urlPatterns);
            // At 100000 it runs just after the security context filter (99999) and just before
            // TokenFilter (100001).
            retVal.setOrder(ALLOW_ANONYMOUS_FILTER_ORDER);
            return retVal;
        }

        @Bean
        public TokenFilter restfulTokenFilterBean(){
            return new TokenFilter();
        }

        @Bean
        public FilterRegistrationBean<TokenFilter> restfulTokenFilter(){
            FilterRegistrationBean<TokenFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(TokenFilter.class));
            retVal.addUrlPatterns(urlPatterns);
            retVal.setOrder(TOKEN_FILTER_ORDER);
            return retVal;
        }

        // This method's @Profile and the class's both apply, so the CAC beans exist only when CAC
        // is active together with one of the three path profiles.
        @Bean
        @Profile({"CAC"})
        public CacFilter restfulCacFilterBean(){
            return new CacFilter();
        }

        @Bean
        @Profile({"CAC"})
        public FilterRegistrationBean<CacFilter> restfulCacFilter(){
            FilterRegistrationBean<CacFilter> retVal =
                    new FilterRegistrationBean<>();
            // Fetches the CacFilter bean declared just above, which has the same profile
            // condition; without CAC neither method runs.
            retVal.setFilter(context.getBean(CacFilter.class));
            retVal.addUrlPatterns(urlPatterns);
            retVal.setOrder(CAC_FILTER_ORDER);
            return retVal;
        }
    }

    /**
     * Active under any of the three path profiles; it binds the permission settings, builds
     * DWAPIPermissionUtil from them and registers the security context and service permission
     * filters, both switched by validServicePermission.
     */
    @Configuration
    @Profile({"RestfulService", "RestfulStandard", "EAI"})
    public static class ServicePermissionConfiguration {
        @Autowired
        private ApplicationContext context;
        // The paths whose locate filters put the request's targetAPI.
        private String[] urlPatterns = {"/restful/service/*", "/restful/standard/*", EaiRestfulUrlUtils.getUrl()};

        /**
         * Read from the program's settings (validServicePermission, validUserPermission,
         * validTenantPermission, ramHostUrl, appId, appToken, ...); the filters below run only with
         * validServicePermission on.
         */
        @Bean(name = "dw-service-permission-config")
        @ConfigurationProperties
        public DWServicePermissionConfig servicePermissionConfig() {
            return new DWServicePermissionConfig();
        }

        // The qualifier selects the config bound above by its bean name; the util is constructed
        // from that config and a DWIAMAuthorizationVerifier created here.
        @Bean(name = "dw-api-permission-util")
        public DWAPIPermissionUtil apiPermissionUtil(@Qualifier("dw-service-permission-config") DWServicePermissionConfig config) {
            return new DWAPIPermissionUtil(config, new DWIAMAuthorizationVerifier());
        }

        @Bean
        public DWSecurityContextInitFilter securityContextInitFilterBean() {
            return new DWSecurityContextInitFilter();
        }

        // Injecting the config here makes the enabled flag follow the bound settings as they stand
        // when this registration is built.
        @Bean
        public FilterRegistrationBean<DWSecurityContextInitFilter> securityContextInitFilter(
                @Qualifier("dw-service-permission-config") DWServicePermissionConfig config) {
            FilterRegistrationBean<DWSecurityContextInitFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(DWSecurityContextInitFilter.class));
            retVal.addUrlPatterns(urlPatterns);
            retVal.setOrder(SECURITY_CONTEXT_INIT_FILTER_ORDER);
            // With setEnabled(false), Spring Boot does not add this registration to the servlet
            // context, so no request sees the filter, although the filter bean itself still
            // exists.
            retVal.setEnabled(config.isValidServicePermission());
            return retVal;
        }

        @Bean
        public DWServicePermissionFilter servicePermissionFilterBean() {
            return new DWServicePermissionFilter();
        }

        @Bean
        public FilterRegistrationBean<DWServicePermissionFilter> servicePermissionFilter(
                @Qualifier("dw-service-permission-config") DWServicePermissionConfig config) {
            FilterRegistrationBean<DWServicePermissionFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(context.getBean(DWServicePermissionFilter.class));
            retVal.addUrlPatterns(urlPatterns);
            retVal.setOrder(SERVICE_PERMISSION_FILTER_ORDER);
            // Reads the same flag as the security context registration, so the two filters are
            // switched on and off together.
            retVal.setEnabled(config.isValidServicePermission());
            return retVal;
        }
    }

    @Configuration
    @Profile({"RestfulService", "RestfulStandard", "EAI"})
    public static class StandardOutputConfiguration{

        @Bean
        public FilterRegistrationBean<StandardHeaderFilter> standardHeaderFilter(){
            FilterRegistrationBean<StandardHeaderFilter> retVal =
                    new FilterRegistrationBean<>();
            retVal.setFilter(new StandardHeaderFilter());
            retVal.addUrlPatterns("/restful/*");
            // addUrlPatterns adds to the pattern set given above rather than replacing it.
            retVal.addUrlPatterns(StandardHeaderFilter.getExtraUrlPatterns());
            retVal.setOrder(STANDARD_HEADER_FILTER_ORDER);
            return retVal;
        }
    }

    @Configuration
    public static class ExceptionConfiguration{

        @Bean
        public ExceptionFilter exceptionFilter(){
            return new ExceptionFilter();
        }
    }

}
