package com.drarenor.app.container.restful;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWServiceRepository;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.module.utils.DWProxyUtils;
import com.drarenor.app.service.DWService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves as the service repository for RESTful services. The first instance constructed is kept as
 * a static singleton that getInstance returns. getService returns a proxy of the header's service
 * type, created by DWProxyUtils around a DWRestfulProxy. The repository lists no service infos,
 * and refresh does nothing.
 */
public class DWRestfulServiceRepository implements DWServiceRepository {

    private static DWRestfulServiceRepository _singleton;
    public DWRestfulServiceRepository() throws Exception {

        // Constructing a second instance throws, so getInstance returns either the first instance
        // or null if none has been built yet.
        if (_singleton != null) {
            throw new Exception("The shingleton instance is exist, you can't initiate this class twice!");
        }

        _singleton = this;
    }

    public static DWRestfulServiceRepository getInstance() {
        return _singleton;
    }

    @Override
    public DWService getService(DWHeader header, DWMethod method) throws Exception {
        Object service = null;

        // The DWRestfulProxy is given the value of service, which is still null at this point, and
        // the method parameter plays no part in building the proxy.
        service = DWProxyUtils.createProxy(header.getServiceType(), new DWRestfulProxy((DWService) service));

        return (DWService) service;
    }

    @Override
    public Map<String, List<DWServiceInfo>> getServiceInfos() {
        return Collections.emptyMap();
    }

    @Override
    public List<DWServiceInfo> getServiceInfos(String groupName) {
        return Collections.emptyList();
    }

    @Override
    public DWServiceInfo getServiceInfo(String groupName, String serviceName) {
        return null;
    }

    @Override
    public void refresh(String moduleName) throws Exception {

    }

}
