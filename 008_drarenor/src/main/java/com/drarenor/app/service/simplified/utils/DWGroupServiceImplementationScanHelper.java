/*
 * Collects, per group, the concrete classes that implement an interface directly extending
 * DWService. The result is a map from group name to DWServiceInfo entries. The base scan drives
 * it. These overrides add a log tree: a header for each group's jar and directory locations, then
 * one line per location labeled with its business layer. The constructors pass the resource
 * manager on, so this scan also registers the groups.
 */
package com.drarenor.app.service.simplified.utils;

import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWService;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.DWSimplifiedResourceManager;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWGroupServiceImplementationScanHelper extends DWGroupScanHelper<Map<String, List<DWServiceInfo>>>{
	

	/**
	 * Logs under the base class's category, so its lines appear alongside the base scanner's
	 * errors.
	 */
	private Log log = LogFactory.getLog(DWGroupScanHelper.class);

	public DWGroupServiceImplementationScanHelper(DWSimplifiedResourceManager resourceManager) {
		this(resourceManager, null);
	}
	
	public DWGroupServiceImplementationScanHelper(DWSimplifiedResourceManager resourceManager, ClassLoader classLoader) {
		super(resourceManager, classLoader);
	}

	@Override
	protected Map<String, List<DWServiceInfo>> createScanContext(){
		return new HashMap<>();
	}
	
	@Override
    protected void onGroupJarScan(String groupName, List<DWSimplifiedJarFileGroupInfo> jarInfoList, Map<String, List<DWServiceInfo>> scanContext) {
        // The header is printed only when the group has at least one location of that kind.
        if(jarInfoList.size() > 0) {
        	log.info(String.format("+ <%s> Jar File Locations:", groupName));
        }

        super.onGroupJarScan(groupName, jarInfoList, scanContext);
	}
	
	@Override
    protected void onGroupClassPathScan(String groupName, List<DWSimplifiedClassPathGroupInfo> groupInfoList, Map<String, List<DWServiceInfo>> scanContext) {
        if(groupInfoList.size() > 0) {
            log.info(String.format("+ <%s> Class Path Locations:", groupName));
        }

        super.onGroupClassPathScan(groupName, groupInfoList, scanContext);
    }
	
	@Override
	protected void onJarScan(DWSimplifiedGroupLocationInfo groupInfo, JarFile jarFile, Map<String, List<DWServiceInfo>> scanContext) {
		
		// The layer label is resolved by passing getLayerName to the location's toString.
		log.info(String.format("  |___ %s", groupInfo.toString(this::getLayerName)));
		super.onJarScan(groupInfo, jarFile, scanContext);
	}

    @Override
    protected void onClassPathScan(DWSimplifiedGroupLocationInfo groupInfo, File classPath, Map<String, List<DWServiceInfo>> scanContext) {

        log.info(String.format("  |___ %s", groupInfo.toString(this::getLayerName)));
        super.onClassPathScan(groupInfo, classPath, scanContext);
    }

    /**
     * Indexes at or below the standard-layer constant map to "[Standard]". Indexes at or past the
     * extension list's size give an error text, and the rest index the list, e.g. with three
     * names, index 2 returns the third name.
     */
    private String getLayerName(int layerIndex) {
        List<String> extNameList = DWSimplifiedResourceUtils.getBusinessExtensionLayerNameList();
        String layerName = null;
        if (layerIndex <= DWSimplifiedResourceUtils.BUSINESS_LAYER_STANDARD) {
            layerName = "[Standard]";
        } else if (layerIndex >= extNameList.size()) {
            layerName = "!Invalid Index, please contact DAP for this issue!";
        } else {
            layerName = extNameList.get(layerIndex);
        }
        return layerName;
    }
    
	@Override
	protected void onClassScan(String groupName, String jarName, Class<?> clazz, Map<String, List<DWServiceInfo>> scanContext) {
		// Only interfaces are skipped, so abstract classes are still examined. getInterfaces lists
		// only the interfaces the class itself declares, not those it inherits from a superclass.
		if(clazz.isInterface()) { /** continue **/ return; }
		
        Class<?>[] interfaces = clazz.getInterfaces();
        for(Class<?> serviceInterface:interfaces) {
        	if(isDWServiceImplementation(serviceInterface))
        		addServiceInfo(groupName, serviceInterface, clazz, scanContext);
        }
	}
	
	/**
	 * Only the interface's direct superinterfaces are checked, so an interface reaching DWService
	 * through an intermediate interface does not count.
	 */
	private boolean isDWServiceImplementation(Class<?> interfaceClazz) {
		Class<?>[] interfaces = interfaceClazz.getInterfaces();
		for(Class<?> serviceInterface:interfaces) {
			if(serviceInterface == DWService.class)
				return true;
		}
		return false;
	}

	/**
	 * Keeps one entry per interface name within a group. Entries are matched by name, so the same
	 * interface loaded twice is still caught. A later implementation replaces the earlier one and
	 * moves to the end of the list, so the last location scanned wins.
	 */
	private void addServiceInfo(String groupName, Class<?> serviceInterface, Class<?> serviceImplement, Map<String, List<DWServiceInfo>> scanContext) {
		List<DWServiceInfo> serviceList = scanContext.computeIfAbsent(groupName, k -> new ArrayList<DWServiceInfo>());
		DWServiceInfo oldVerServiceInfo = null;
		for(DWServiceInfo serviceInfo:serviceList) {
			if(serviceInfo.getInterfaceType().getName().equals(serviceInterface.getName())) {
				oldVerServiceInfo = serviceInfo;
				break;
			}
		}
		
		if(oldVerServiceInfo != null)
			serviceList.remove(oldVerServiceInfo);

		// Raw casts let the wildcard class types fit the DWServiceInfo constructor.
		serviceList.add(new DWServiceInfo(groupName, (Class) serviceInterface, (Class) serviceImplement));
	}
}
