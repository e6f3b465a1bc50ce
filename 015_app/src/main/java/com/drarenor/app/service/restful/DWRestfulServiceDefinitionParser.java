/*
 * Turns a group's service interfaces into restful headers: each interface carrying
 * DWRestfulService becomes a DWRestfulHeader named by its simple class name, and the collected
 * list is passed to registerHeader in a single call.
 */
package com.drarenor.app.service.restful;

import com.drarenor.app.container.DWAbstractServiceDefinitionParser;
import com.drarenor.app.container.DWRestfulHeader;
import com.drarenor.app.module.DWServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWRestfulServiceDefinitionParser extends DWAbstractServiceDefinitionParser<DWRestfulHeader> {
    public DWRestfulServiceDefinitionParser(DWRestfulHeaderRepository headerRepository) {
        super(headerRepository, null);
    }

    @Override
    public void parseInterface(String groupName, List<Class<?>> interfaceClassList) {
        List<DWRestfulHeader> headers = new ArrayList<>();

        for (Class<?> interfaceType : interfaceClassList) {
            String serviceName = interfaceType.getSimpleName();
            // Interfaces without the annotation are skipped, so a group with none still registers
            // an empty list.
            if (interfaceType.isAnnotationPresent(DWRestfulService.class)) {
                DWRestfulHeader restfulHeader = new DWRestfulHeader(groupName, serviceName, interfaceType);
                headers.add(restfulHeader);
            }
        }

        registerHeader(groupName, headers);
    }

    /**
     * Implementation classes are not read here; both overloads have empty bodies and routing comes
     * from the interfaces alone.
     */
    @Override
    public void parseImplementation(Map<String, List<DWServiceInfo>> implementationClassList) {

    }

    @Override
    public void parseImplementation(String groupName, List<DWServiceInfo> implementationClassList) {

    }
}
