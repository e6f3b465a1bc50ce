/*
 * Checks the gateway's servlet filters by building Spring mock requests and pushing them through
 * filter chains. It covers URL parsing, restful method lookup by path and HTTP method, the
 * anonymous-versus-token decision, the JSON error body and the EAI URL patterns. The `run` helper
 * ends each chain in an empty servlet, so a request that passes every filter simply stops. Some
 * tests change process-wide state (the container context, the `ConfigPool` instance and
 * `user.dir`), and only the EAI test restores what it changed.
 */
package com.drarenor.gateway.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWHeaderRepositoryList;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWRestfulHeader;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.container.exceptions.DWMethodNotAllowAnonymousException;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulHeaderRepository;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.gateway.filter.exceptions.DWRestfulMethodNotFoundException;
import com.drarenor.gateway.service.permission.DWServicePermissionFilter;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.token.TokenService;
import com.drarenor.gateway.token.exception.DWTokenVerifyFailedException;
import com.jayway.jsonpath.JsonPath;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The gateway filters' rules: URL forms, restful location by path and HTTP method, anonymous calls
 * versus the token check, the standard error output, and the EAI paths the filters are mapped to.
 */
class GatewayFiltersTest {

    /**
     * Mapped under "orders" with one GET route whose `{id}` comes from the path, while `detail` is
     * left to be filled from the query string.
     */
    @DWRestfulService
    @DWRequestMapping(path = "orders")
    public interface IOrderService extends DWService {
        @DWRequestMapping(path = "{id}", method = DWRequestMethod.GET)
        Map<String, Object> get(String id, String detail);
    }

    /**
     * Also mapped under "orders", with two GET routes that both put a variable right after
     * "orders" but name it differently (`id` versus `orderId`).
     */
    @DWRestfulService
    @DWRequestMapping(path = "orders")
    public interface IOrderItemService extends DWService {
        @DWRequestMapping(path = "{id}", method = DWRequestMethod.GET)
        Map<String, Object> get(String id);

        @DWRequestMapping(path = "{orderId}/items", method = DWRequestMethod.GET)
        List<Object> items(String orderId);
    }

    @Test
    void serviceAndStandardUrlsHaveTheirForm() throws Exception {
        // A service URL must give exactly three non-empty segments after "/restful/service":
        // module, interface and method.
        assertArrayEquals(new String[] {"m", "IS", "get"}, ServiceUrlRuleFilter.parse("/restful/service/m/IS/get"));
        // These fail for a missing method, an empty interface and an extra segment, and each
        // failure arrives as a `DWArgumentException` wrapped in a `ServletException`.
        for (String bad : new String[] {"/restful/service/m/IS", "/restful/service/m//get", "/restful/service/m/IS/get/x"}) {
            assertInstanceOf(DWArgumentException.class, assertThrows(ServletException.class, () -> ServiceUrlRuleFilter.parse(bad)).getCause());
        }
        // A standard URL keeps its first segment as the group and passes the rest, "orders/7", on
        // unsplit as the restful path.
        assertArrayEquals(new String[] {"g", "orders/7"}, RestfulUrlRuleFilter.parse("/restful/standard/g/orders/7"));
        // A group followed by nothing is rejected because there is no path to locate.
        assertThrows(ServletException.class, () -> RestfulUrlRuleFilter.parse("/restful/standard/g/"));
    }

    @Test
    void standardCallIsLocatedByPathAndHttpMethod() throws Exception {
        // Group "g" exposes `IOrderService`, and that repository is the only one in the list
        // handed to the container.
        DWRestfulHeaderRepository restful = new DWRestfulHeaderRepository();
        restful.register("g", List.of(new DWRestfulHeader("g", "IOrderService", IOrderService.class)));
        DWHeaderRepositoryList headers = new DWHeaderRepositoryList();
        headers.setRepositories(new ArrayList<>(List.<DWHeaderRepository>of(restful)));
        // The context instance is not kept, so the lookup below depends on what this constructor
        // sets up.
        new DWContainerContext(headers, new DWLocalServiceRepository());

        // The rule filter and the locate filter run in the order given, and "detail" is supplied
        // only as a query parameter.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/restful/standard/g/orders/7");
        request.setParameter("detail", "full");
        run(request, new RestfulUrlRuleFilter(), new DWRestfulMethodLocateFilter());
        // The located API sits in the "targetAPI" attribute; its parameters combine the path
        // variable (id = "7") with the query parameter (detail = "full").
        assertEquals("get", ((DWTargetAPI) request.getAttribute("targetAPI")).getMethod().getMethodName());
        DWParameters parameters = (DWParameters) request.getAttribute(DWMethodLocateFilter.ATTRIBUTE_PARAMETERS);
        assertEquals("7", parameters.getValue("id", String.class));
        assertEquals("full", parameters.getValue("detail", String.class));

        // The same path with POST matches no route, because the only "{id}" route is GET, so
        // locating fails with `DWRestfulMethodNotFoundException`.
        ServletException notFound = assertThrows(ServletException.class,
                () -> run(new MockHttpServletRequest("POST", "/restful/standard/g/orders/7"), new RestfulUrlRuleFilter(), new DWRestfulMethodLocateFilter()));
        assertInstanceOf(DWRestfulMethodNotFoundException.class, notFound.getCause());
    }

    @Test
    void routesWithAVariableAtTheSamePlaceKeepTheirOwnVariableNames() throws Exception {
        DWRestfulHeaderRepository restful = new DWRestfulHeaderRepository();
        restful.register("g", List.of(new DWRestfulHeader("g", "IOrderItemService", IOrderItemService.class)));
        // "orders/7/items" can only match the "{orderId}/items" route, and its path variable must
        // be bound as `orderId`, not as `id`.
        DWRestfulRequestInfo items = new DWRestfulRequestInfo("orders/7/items");
        assertEquals("items", restful.getDWRestfulMethod("g", items, DWRequestMethod.GET).getMethodName());
        assertEquals(Map.of("orderId", "7"), items.getPathVariables());
        // "orders/8" matches "{id}", and the binding from the previous lookup must not leak into
        // this one.
        DWRestfulRequestInfo order = new DWRestfulRequestInfo("orders/8");
        assertEquals("get", restful.getDWRestfulMethod("g", order, DWRequestMethod.GET).getMethodName());
        assertEquals(Map.of("id", "8"), order.getPathVariables());
    }

    @Test
    void onlyAnonymousMethodsPassWithoutAToken() throws Exception {
        TokenFilter tokenFilter = new TokenFilter();
        // With no Spring context here, the token service is set on the private field directly.
        ReflectionTestUtils.setField(tokenFilter, "tokenService", new TokenService());
        MockHttpServletRequest anonymous = new MockHttpServletRequest("POST", "/restful/service/m/IS/get");
        // A request marked as allowing anonymous calls needs no token; reaching the assertion
        // means no exception escaped the chain.
        anonymous.setAttribute("isDWMethodAllowAnonymous", true);
        assertNotNull(run(anonymous, tokenFilter).getRequest());

        MockHttpServletRequest signedIn = new MockHttpServletRequest("POST", "/restful/service/m/IS/get");
        // Without that mark and with no token on the request, verification fails with error code
        // "10901".
        signedIn.setAttribute("isDWMethodAllowAnonymous", false);
        Throwable refused = assertThrows(ServletException.class, () -> run(signedIn, tokenFilter)).getCause();
        assertEquals("10901", assertInstanceOf(DWTokenVerifyFailedException.class, refused).getErrorCode());
    }

    @Test
    void errorsAreAnsweredInTheStandardErrorOutput() throws Exception {
        MockHttpServletResponse unauthorized = new MockHttpServletResponse();
        // `ExceptionFilter` catches what the rest of the chain throws and writes the error as
        // JSON; a method that forbids anonymous calls becomes 401 with code "10004".
        new ExceptionFilter().doFilter(new MockHttpServletRequest(), unauthorized, (request, response) -> {
            throw new ServletException(new DWMethodNotAllowAnonymousException());
        });
        assertEquals(401, unauthorized.getStatus());
        assertEquals("10004", JsonPath.read(unauthorized.getContentAsString(), "$.errorCode"));

        MockHttpServletResponse unexpected = new MockHttpServletResponse();
        // An exception with no gateway meaning falls back to 500 and code "0x001", keeping its own
        // message.
        new ExceptionFilter().doFilter(new MockHttpServletRequest(), unexpected, (request, response) -> {
            throw new IllegalStateException("broken");
        });
        assertEquals(500, unexpected.getStatus());
        // Reading "$" returns the whole body as a map, so the status is also checked inside the
        // JSON.
        Map<String, Object> error = JsonPath.read(unexpected.getContentAsString(), "$");
        assertEquals("0x001", error.get("errorCode"));
        assertEquals("broken", error.get("errorMessage"));
        assertEquals(500, error.get("status"));
    }

    @Test
    void eaiLocateTokenAndPermissionFiltersFollowTheConfiguredEaiPath() throws Exception {
        // The original `user.dir` is saved so the finally block can put it back after the
        // temporary application folder has been used.
        String userDir = System.getProperty("user.dir");
        Path root = Files.createTempDirectory("eai");
        Files.createDirectories(root.resolve("application/conf"));
        // These two properties define the EAI path checked below: "/api" joined with the custom id
        // "c1".
        Files.writeString(root.resolve("application/conf/application.properties"), "eaiRestfulUrl=/api\neaiRestfulCustomId=c1\n");
        System.setProperty("user.dir", root.toString());
        // A fresh pool is installed so the filters read the properties just written, not any
        // earlier configuration.
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean(DWEaiServiceMethodLocateFilter.class);
            context.registerBean(TokenFilter.class);
            context.registerBean(DWServicePermissionFilter.class);
            context.refresh();
            // The configuration classes are built by hand and get the test context through their
            // private "context" field instead of through injection.
            FilterConfiguration.EaiConfiguration eai = new FilterConfiguration.EaiConfiguration();
            FilterConfiguration.TokenConfiguration token = new FilterConfiguration.TokenConfiguration();
            FilterConfiguration.ServicePermissionConfiguration permission = new FilterConfiguration.ServicePermissionConfiguration();
            for (Object configuration : new Object[] {eai, token, permission}) {
                ReflectionTestUtils.setField(configuration, "context", context);
            }
            // The EAI locate filter is mapped only to "/api/c1".
            assertEquals(Set.of("/api/c1"), Set.copyOf(eai.dwEaiMethodLocateFilter().getUrlPatterns()));
            // The token filter covers at least the EAI path and its "/callback" sub-path.
            assertTrue(token.restfulTokenFilter().getUrlPatterns().containsAll(List.of("/api/c1", "/api/c1/callback")));
            assertTrue(permission.servicePermissionFilter(new DWServicePermissionConfig()).getUrlPatterns().contains("/api/c1"));
        } finally {
            // Clearing the pool and restoring `user.dir` keeps the temporary configuration from
            // reaching other tests.
            ConfigPool.setInstance(null);
            System.setProperty("user.dir", userDir);
        }
    }

    /**
     * Runs the given filters in order and returns the chain so callers can inspect what it saw;
     * any exception a filter throws propagates to the caller.
     */
    private static MockFilterChain run(MockHttpServletRequest request, Filter... filters) throws Exception {
        MockFilterChain chain = new MockFilterChain(new jakarta.servlet.http.HttpServlet() {
        }, filters);
        chain.doFilter(request, new MockHttpServletResponse());
        return chain;
    }
}
