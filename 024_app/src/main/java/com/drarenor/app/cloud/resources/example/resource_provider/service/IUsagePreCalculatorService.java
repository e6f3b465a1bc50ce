/*
 * Service contract for usage pre-calculation. @Validated on the interface, together with @Valid
 * and @NotNull on the parameter, asks Spring method validation to reject a null or
 * constraint-violating PreCalculatorParams before the implementation runs.
 */
package com.drarenor.app.cloud.resources.example.resource_provider.service;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.PreCalculatorParams;
import com.drarenor.app.cloud.resources.example.resource_provider.pojo.ResultPojo;
import com.drarenor.app.service.DWService;

import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IUsagePreCalculatorService extends DWService {
    ResultPojo<Map<String, Object>> post(@Valid @NotNull PreCalculatorParams params) throws Exception;
}
