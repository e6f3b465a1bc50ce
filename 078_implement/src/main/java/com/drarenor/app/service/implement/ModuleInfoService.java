/*
 * Builds module descriptions from every header in a repository bean taken from the Spring context.
 * Headers are grouped by module name, each header adds one service entry to its module, and that
 * service gets an entry for each of the header's methods, with mock methods dropped unless the
 * caller asks for them.
 */
package com.drarenor.app.service.implement;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.local.mock.DWMockMethod;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.IModuleInfoService;
import com.drarenor.app.service.pojo.MethodInfo;
import com.drarenor.app.service.pojo.ModuleInfo;
import com.drarenor.app.service.pojo.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleInfoService implements IModuleInfoService {

    /**
     * Leaves mock methods out of the result.
     */
    public List<ModuleInfo> getModuleInfos() throws Exception {
        return getModuleInfosCore(false);
    }

    /**
     * Same as getModuleInfos, but keeps mock methods.
     */
    public List<ModuleInfo> getModuleInfos2() throws Exception {
        return getModuleInfosCore(true);
    }

    private List<ModuleInfo> getModuleInfosCore(boolean includeMockService) throws Exception {
        // The repository is looked up by bean name on every call, so the Spring context must be
        // ready first; a bean of another type fails the cast with ClassCastException.
        DWHeaderRepository DWHeaderRepository = (DWHeaderRepository) SpringContextUtils.getBean("DWHeaderRepository");

        List<DWHeader> headers = DWHeaderRepository.getAllHeader();

        List<ModuleInfo> result = this.createModuleInfos(headers, includeMockService);

        return result;
    }

    private List<ModuleInfo> createModuleInfos(List<DWHeader> headers, boolean includeMockService) {
        Map<String,ModuleInfo> moduleMap = new HashMap<>();

        for (DWHeader header : headers) {
            // For headers in modules A, A, B, the first A header creates the A entry, the second
            // reuses it, and B gets its own, giving two modules.
            ModuleInfo moduleInfo = moduleMap.get(header.getModuleName());
            if(moduleInfo == null){
                moduleInfo = new ModuleInfo(header.getModuleName());
                moduleMap.put(header.getModuleName(),moduleInfo);
            }

            buildServiceInfo(moduleInfo,header,includeMockService);
        }
        // The list follows HashMap order, so module order is not fixed between runs.
        return new ArrayList<>(moduleMap.values());
    }

    private void buildServiceInfo(ModuleInfo moduleInfo,DWHeader header, boolean includeMockService){
        String serviceName = header.getServiceName();
        // A new entry is made per header, so two headers with one service name in one module give
        // two separate service entries.
        ServiceInfo serviceInfo = new ServiceInfo(serviceName);
        this.buildMethodInfo(serviceInfo,header, includeMockService);
        moduleInfo.addServiceInfo(serviceInfo);
    }

    private void buildMethodInfo(ServiceInfo serviceInfo,DWHeader header, boolean includeMockService){
        // Flattens all method lists, whatever their key, into one list on the service, leaving out
        // mock methods unless they are asked for. Their order follows the map returned by the header.
        Map<String, List<DWMethod>> methodMap = header.getDWMethods();

        for(List<DWMethod> methods : methodMap.values()){
            for(DWMethod method : methods){
                // Mocks are recognised only by being DWMockMethod instances; with the flag true,
                // every method is kept.
                if(!includeMockService && method instanceof DWMockMethod){
                    continue;
                }
                MethodInfo methodInfo = new MethodInfo(method);
                serviceInfo.addMethodInfo(methodInfo);
            }
        }
    }
}
