/*
 * Reads two service interfaces of module "demo" into header and service repositories through
 * DWSimpleServiceParser, gives only one of them an implementation, and builds a DWContainerContext
 * over both repositories. The invoke helper calls a method by module, service and method name,
 * with JSON parameters and a profile map. An empty profile is used for anonymous calls, and one
 * holding a userId for a signed-in call. The tests check successful calls, including a string cast
 * to int, and five refusals. Each refusal is checked for its exception type, its error code and
 * its exact message.
 */
package com.drarenor.app.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;
import com.drarenor.app.container.exceptions.DWMethodNotAllowAnonymousException;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.container.exceptions.DWParameterCastException;
import com.drarenor.app.container.exceptions.DWServiceNotFoundException;
import com.drarenor.app.container.local.DWLocalHeaderRepository;
import com.drarenor.app.container.local.DWLocalServiceRepository;
import com.drarenor.app.container.local.DWSimpleServiceParser;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The container's lookup and invocation rules, each failure with its coded exception and message.
 */
class DWContainerContextTest {

    /**
     * add allows anonymous calls, while secret needs a non-empty profile.
     */
    public interface ICalcService extends DWService {
        @AllowAnonymous
        int add(int a, int b);

        int secret();
    }

    /**
     * It has a header but gets no implementation, which produces the no-implementation error.
     */
    public interface IMissingImplService extends DWService {
        @AllowAnonymous
        void run();
    }

    public static class CalcService implements ICalcService {
        public int add(int a, int b) {
            return a + b;
        }

        public int secret() {
            return 42;
        }
    }

    private static DWContainerContext context;

    @BeforeAll
    static void container() {
        DWLocalHeaderRepository headers = new DWLocalHeaderRepository();
        DWLocalServiceRepository services = new DWLocalServiceRepository();
        DWSimpleServiceParser parser = new DWSimpleServiceParser(headers, services);
        // Interfaces and implementations are read separately. IMissingImplService therefore
        // becomes a known service with no implementation behind it.
        parser.parseInterface("demo", Arrays.asList(ICalcService.class, IMissingImplService.class));
        parser.parseImplementation("demo", Collections.singletonList(new DWServiceInfo("demo", ICalcService.class, CalcService.class)));
        context = new DWContainerContext(headers, services);
    }

    private static Object invoke(String service, String method, String json, Map<String, Object> profile) throws Exception {
        return context.invoke("demo", service, method, new DWDefaultParameters(json), profile);
    }

    /**
     * Checks the type, the error code and the whole message of the thrown exception.
     */
    private static void assertCoded(Class<? extends DWException> type, String code, String message, Executable call) {
        DWException e = assertThrows(type, call);
        assertEquals(code, e.getErrorCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    void invokesWithCastParameters() throws Exception {
        // "2" arrives as a string and is cast to int, so 2 + 3 = 5. b is already a number.
        assertEquals(5, invoke("ICalcService", "add", "{\"a\":\"2\",\"b\":3}", Collections.emptyMap()));
        // The profile holds a userId, so the call counts as signed in and secret may run.
        assertEquals(42, invoke("ICalcService", "secret", "{}", Collections.singletonMap("userId", "u1")));
    }

    @Test
    void notFoundAndRefusedCallsGiveCodedExceptions() {
        // The service name is unknown in the module, so the lookup fails at the header with code
        // 11003.
        assertCoded(DWHeaderNotFoundException.class, "11003", "Service INoService of module demo is not found.",
                () -> invoke("INoService", "add", "{}", Collections.emptyMap()));
        // A method is matched by its name together with the parameter names given. Only a is
        // supplied, so add(a, b) does not match, and the message lists the names that were given.
        assertCoded(DWMethodNotFoundException.class, "11005",
                "Method add of service demo.ICalcService with parameters (a) is not found.",
                () -> invoke("ICalcService", "add", "{\"a\":1}", Collections.emptyMap()));
        // The header exists but nothing implements it, which gives code 11004.
        assertCoded(DWServiceNotFoundException.class, "11004", "Service IMissingImplService of module demo has no implementation.",
                () -> invoke("IMissingImplService", "run", "{}", Collections.emptyMap()));
        // secret has no @AllowAnonymous and the profile is empty, so the call is refused with code
        // 10004 before it runs.
        assertCoded(DWMethodNotAllowAnonymousException.class, "10004",
                "Method secret of service demo.ICalcService (parameters: ) does not allow anonymous calls: sign in first.",
                () -> invoke("ICalcService", "secret", "{}", Collections.emptyMap()));
        // "x" cannot become an int, so the cast fails with the parameter name and target type in
        // the message.
        assertCoded(DWParameterCastException.class, "11006", "Parameter a cannot be cast to int.",
                () -> invoke("ICalcService", "add", "{\"a\":\"x\",\"b\":1}", Collections.emptyMap()));
    }
}
