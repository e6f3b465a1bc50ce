/*
 * Describes a mock service whose methods come from a supplied list of DWMockMethod entries,
 * passing DWMockService.class to the base header, and exposes those methods grouped by name.
 */
package com.drarenor.app.container.local.mock;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWMockHeader extends DWHeader
{
    /**
     * May be null, in which case getDWMethods returns an empty map.
     */
    private List<DWMockMethod> mockMethods = null;

    public DWMockHeader(String moduleName, String serviceName, List<DWMockMethod> mockMethods)
    {
        super(moduleName, serviceName, DWMockService.class);

        this.mockMethods = mockMethods;
    }


    @Override
    public Map<String, List<DWMethod>> getDWMethods()
    {
        // A fresh map is built on every call, so later changes to the supplied list show up in the
        // next call.
        Map<String, List<DWMethod>> result = new HashMap<>();

        if (this.mockMethods != null)
        {
            for (DWMockMethod mockMethod : this.mockMethods)
            {
                String methodName = mockMethod.getMethodName();

                List<DWMethod> methods = result.get(methodName);
                // Methods that share a name go into one list in supplied order, so get, get, put
                // gives {get=[first, second], put=[third]}.
                if (methods == null)
                {
                    methods = new ArrayList<>();
                    result.put(methodName, methods);
                }

                methods.add(mockMethod);
            }
        }

        return result;
    }
}
