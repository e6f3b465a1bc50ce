package com.drarenor.app.tools.diagnostics.esp.autoconfigure;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers only the diagnostics controller and service packages.
 */
@ComponentScan(
        basePackages = {
                "com.drarenor.app.tools.diagnostics.esp.controller",
                "com.drarenor.app.tools.diagnostics.esp.service"
        }
)
@Configuration
public class DWESPDAPLogDiagnosticsAutoConfiguration {
}
