/*
 * Collects, per group, the interfaces that directly extend DWService, building a map from group
 * name to interface classes. No resource manager is passed to the base, so this scan registers no
 * groups and completes no initialization.
 */
package com.drarenor.app.service.simplified.utils;

import com.drarenor.app.service.DWService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWGroupServiceInterfaceScanHelper extends DWGroupScanHelper<Map<String, List<Class<?>>>>{

	@Override
	protected Map<String, List<Class<?>>> createScanContext(){
		return new HashMap<>();
	}
	
	public DWGroupServiceInterfaceScanHelper() {
		this(null);
	}
	
	public DWGroupServiceInterfaceScanHelper(ClassLoader classLoader) {
		super(null, classLoader);
	}
	
	@Override
	protected void onClassScan(String groupName, String jarName, Class<?> clazz, Map<String, List<Class<?>>> scanContext) {
		if(clazz.isInterface() == false) { /** continue **/ return; }
		
        // The list is created before the check, so a group holding only non-service interfaces
        // still appears with an empty list.
        List<Class<?>> groupClazzList = scanContext.computeIfAbsent(groupName, key -> new ArrayList<>());
		
        Class<?>[] interfaces = clazz.getInterfaces();
        
        for(Class<?> serviceInterface:interfaces) {
        	if(serviceInterface == DWService.class) {
        		// Matching is by class name. A later definition of the same interface replaces the
        		// earlier one and moves to the end of the list.
        		Class<?> oldVerInterface = groupClazzList.stream().filter(c -> clazz.getName().equals(c.getName())).findFirst().orElse(null);
        		if(oldVerInterface != null) {
        			groupClazzList.remove(oldVerInterface);
        		}
        		
    			groupClazzList.add(clazz);
        		
        		break;
        	}
        }
	}
}
