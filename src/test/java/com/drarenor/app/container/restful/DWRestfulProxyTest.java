/*
 * Starts an HttpServer on a free loopback port to act as the host that serves the module, puts an
 * EaiCrossStandIn in front of it, and publishes the proxy's URL as k8sProxyUrl before the Spring
 * context is built. The host parses each JSON body and records the path and the token header in
 * received. It answers with a "response" holding a+b, wrapped as a one-element Sum list when the
 * path ends in /sums. When b is absent it answers status 500 with an error body instead. The test
 * then checks a proxy from DWRestfulServiceRepository, the recorded request, and the fields of the
 * thrown exception.
 */
package com.drarenor.app.container.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.autoconfigure.DWSpringContextUtilsAutoConfiguration;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.exceptions.DWRestInvocationException;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceContext;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.EaiCrossStandIn;

/**
 * A service of another module called through the RESTful proxy: a POST through the k8s proxy
 * (stand-in) to the host serving the module, its "response" read back as the method's type.
 */
@SpringBootTest(classes = DWRestfulProxyTest.Config.class, properties = {"k8sProxyContentType=application/json",
        "k8sProxyCharset=UTF-8", "k8sProxyEncode=UTF-8", "k8sProxyHttpConnectionPoolRequestTimeout=5",
        "k8sProxyHttpConnectionTimeout=5", "k8sProxySoTimeout=5", "k8sProxyHttpMaxConnections=10"})
class DWRestfulProxyTest {

    // The proxy maps each method to a path ending in the interface and method names, for example
    // /restful/service/demo/ICalcService/add. The host reads the arguments from the body keys a
    // and b.
    public interface ICalcService extends DWService {
        int add(int a, int b);

        /**
         * The generic List<Sum> return type is what the assertion on sums checks: the elements
         * must come back as Sum objects.
         */
        List<Sum> sums(int a, int b);
    }

    // The field name value must match the "value" key the host writes in each element of the /sums
    // answer.
    public static class Sum {
        double value;
    }

    // The context imports only DWSpringContextUtilsAutoConfiguration. The k8sProxy* properties on
    // @SpringBootTest set up the proxy's HTTP client.
    @Configuration
    @ImportAutoConfiguration(DWSpringContextUtilsAutoConfiguration.class)
    static class Config {
    }

    // The handler runs on the HttpServer's thread while the test thread reads the list, so a
    // CopyOnWriteArrayList is used.
    static List<String> received = new CopyOnWriteArrayList<>();
    static EaiCrossStandIn proxy;
    static HttpServer host;

    // Spring runs @DynamicPropertySource methods before it creates the context, so both servers
    // are started here and their ports are known when k8sProxyUrl is read.
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", ex -> {
            // Gson turns JSON numbers in a raw Map into Double, which is why the next lines cast
            // to Double. For example, 2 and 3 become 2.0 and 3.0.
            Map<?, ?> body = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
            received.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("token"));
            // The error case in the test sends only a, so body.get("b") is null and the host
            // answers with the Business error.
            boolean error = body.get("b") == null;
            // For a=2.0 and b=3.0, sum is 5.0. The answer is {"response":5.0} for add and
            // {"response":[{"value":5.0}]} for sums.
            Object sum = error ? null : (Double) body.get("a") + (Double) body.get("b");
            byte[] answer = (error ? "{\"errorType\":\"Business\",\"statusDescription\":\"b is missing\"}"
                    : "{\"response\":" + (ex.getRequestURI().getPath().endsWith("/sums") ? "[{\"value\":" + sum + "}]" : sum) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the byte count written next; status 500 goes with the
            // error body.
            ex.sendResponseHeaders(error ? 500 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        host.start();
        // Port 0 gives the proxy a free port, and setK8sTarget sends what it receives on to the
        // host.
        proxy = new EaiCrossStandIn(0);
        proxy.setK8sTarget("http://127.0.0.1:" + host.getAddress().getPort());
        // The URL is given as a supplier, so it is read once the proxy is already listening.
        registry.add("k8sProxyUrl", proxy::getUrl);
    }

    @AfterAll
    static void stop() {
        proxy.close();
        host.stop(0);
    }

    @Test
    void callsTheServiceThroughTheProxyAndReadsItsErrors() throws Exception {
        // The module name and token set on the thread's service context are what the proxy sends.
        // The token shows up as "tk" in the recorded request.
        DWServiceContext.getContext().setModuleName("demo");
        DWServiceContext.getContext().setToken("tk");
        ICalcService calc = (ICalcService) new DWRestfulServiceRepository().getService(new DWHeader("demo", ICalcService.class), null);

        assertEquals(5, calc.add(2, 3));
        // Exactly one request reached the host so far. Its path combines the module, the
        // interface's simple name and the method, followed by the token header value.
        assertEquals(List.of("/restful/service/demo/ICalcService/add tk"), received);
        assertEquals(5.0, calc.sums(2, 3).get(0).value, "a generic return type gives its own elements");

        // Calling invokeRestService directly with only "a" makes the host answer 500. The
        // exception carries that status and the errorType and statusDescription from the error
        // body.
        DWRestInvocationException error = assertThrows(DWRestInvocationException.class,
                () -> DWRestfulProxy.invokeRestService("/restful/service/demo/ICalcService/add", Map.of("a", 1), "tk"));
        assertEquals(List.of(500, "Business", "b is missing"), List.of(error.getStatus(), error.getErrorType(), error.getStatusDescription()));
    }
}
