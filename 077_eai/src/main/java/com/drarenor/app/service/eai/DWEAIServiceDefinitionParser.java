/*
 * Builds EAI headers from annotated interface methods and registers them, per group, with the
 * header repository. Implementation parsing is left empty, so only interfaces add headers.
 */
package com.drarenor.app.service.eai;

import com.drarenor.app.container.DWAbstractServiceDefinitionParser;
import com.drarenor.app.module.DWServiceInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DWEAIServiceDefinitionParser extends DWAbstractServiceDefinitionParser<DWEAIHeader> {
 
	public DWEAIServiceDefinitionParser(DWEAIHeaderRepository headerRepository) {
		super(headerRepository, null);
	}

	@Override
	public void parseInterface(String groupName, List<Class<?>> interfaceClassList) {
		List<DWEAIHeader> headers = new ArrayList<>();
		for (Class<?> interfaceType : interfaceClassList) {
			// getMethods covers public methods, including inherited ones, so annotations on a
			// parent interface's methods are picked up too.
			for (Method method : interfaceType.getMethods()) {
				if (method.isAnnotationPresent(EAIService.class)) {
					EAIService eaiService = method.getAnnotation(EAIService.class);
					DWEAIHeader header = new DWEAIHeader(groupName, eaiService.id(), interfaceType);
					header.setMappingMethod(method, false);
					headers.add(header);
				}
				// This is a separate check, not an else, so a method carrying both annotations
				// yields two headers: one service and one callback, each under its own annotation
				// id.
				if (method.isAnnotationPresent(EAICallback.class)) {
					EAICallback eaiCallback = method.getAnnotation(EAICallback.class);
					DWEAIHeader header = new DWEAIHeader(groupName, eaiCallback.id(), interfaceType);
					header.setMappingMethod(method, true);
					headers.add(header);
				}
			}
		}
		// Headers from every interface in the group are registered together in one call after the
		// loops.
		registerHeader(groupName, headers);
	}

	@Override
    public void parseImplementation(Map<String, List<DWServiceInfo>> implementationClassList) {
        
    }

    @Override
    public void parseImplementation(String groupName, List<DWServiceInfo> implementationClassList) {
        
    }
}
