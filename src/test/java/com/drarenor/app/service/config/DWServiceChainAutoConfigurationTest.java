/*
 * Boots a small Spring context with the chain auto-configuration and MVC, and sends one request
 * carrying an incoming chain header through MockMvc. NextCaller then makes an outgoing
 * RestTemplate call, which MockRestServiceServer intercepts. The test checks both the context that
 * NextCaller reads back and the header attached to the outgoing call.
 */
package com.drarenor.app.service.config;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.drarenor.app.service.DWServiceChainContext;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * A request carrying the chain info header gets its chain context, and hands the chain on with a
 * call of a RestTemplate bean.
 */
@SpringBootTest(classes = DWServiceChainAutoConfigurationTest.Config.class, properties = "appId=demoApp")
@AutoConfigureMockMvc
class DWServiceChainAutoConfigurationTest {

    @Configuration
    @ImportAutoConfiguration({DWServiceChainAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
            WebMvcAutoConfiguration.class})
    static class Config {
        // The same RestTemplate instance is autowired into the test and bound to
        // MockRestServiceServer, so the call in NextCaller never leaves the JVM.
        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        NextCaller nextCaller(RestTemplate restTemplate) {
            return new NextCaller(restTemplate);
        }
    }

    @RestController
    static class NextCaller {
        private final RestTemplate restTemplate;

        NextCaller(RestTemplate restTemplate) {
            this.restTemplate = restTemplate;
        }

        @GetMapping("/next")
        String next() {
            // The reply body is ignored; the call matters only for the header it carries. The
            // context is read afterwards on the same request thread.
            restTemplate.getForObject("http://next.example/api", String.class);
            DWServiceChainContext context = DWServiceChainContext.getContext();
            // For the incoming "1,3:caller^c-1,root^r-0" the test expects "2 caller^c-1 3": the
            // layer goes up by one, the parent is the first entry of the incoming list, and the
            // seq stays 3.
            return context.getLayer() + " " + context.getParentAppId() + "^" + context.getParentId() + " " + context.getSeq();
        }
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    RestTemplate restTemplate;

    @Test
    void aCallGetsItsChainContextFromTheHeaderAndHandsTheChainOn() throws Exception {
        MockRestServiceServer next = MockRestServiceServer.bindTo(restTemplate).build();
        // The outgoing header is expected to start with "2,1:". It then puts this app, with appId
        // demoApp from the test properties and a 36-character hex-and-dash id, in front of the
        // incoming entries, which follow unchanged.
        next.expect(requestTo("http://next.example/api"))
                .andExpect(header("digi-dap-service-chain-info", Matchers.matchesPattern("2,1:demoApp\\^[-0-9a-f]{36},caller\\^c-1,root\\^r-0")))
                .andRespond(withSuccess("ok", null));

        mvc.perform(get("/next").header("digi-dap-service-chain-info", "1,3:caller^c-1,root^r-0"))
                .andExpect(content().string("2 caller^c-1 3"));
        // verify fails if the expected request was never made.
        next.verify();
    }
}
