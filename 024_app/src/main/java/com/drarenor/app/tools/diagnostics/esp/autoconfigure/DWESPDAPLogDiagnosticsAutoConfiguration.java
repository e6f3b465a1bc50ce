package com.drarenor.app.tools.diagnostics.esp.autoconfigure;

import com.drarenor.app.autoconfigurer.simplified.condition.DWSimplifiedModeCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Registers only the diagnostics controller and service packages, in the simplified-mode program
 * (whose gateway has the token service that DWAuthorizationService needs).
 */
@Conditional(DWSimplifiedModeCondition.class)
@ComponentScan(
        basePackages = {
                "com.drarenor.app.tools.diagnostics.esp.controller",
                "com.drarenor.app.tools.diagnostics.esp.service"
        }
)
@Configuration
public class DWESPDAPLogDiagnosticsAutoConfiguration {
}
