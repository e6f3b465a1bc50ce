package com.drarenor.app.container.local.mock;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWServiceRepository;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.module.DWServiceInfo;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as both header repository and service repository for mock services. The headers come from
 * the array returned by the DWMockInfoProvider, and any header in that list resolves to one shared
 * DWMockServiceImp instance. Lookups by service info, by single header and by API return empty
 * collections or null. getHeaders filters the mock headers by module name, and refresh re-reads
 * the whole array from the provider.
 */
public class DWMockHeaderServiceRepository implements DWHeaderRepository, DWServiceRepository {

    private DWMockInfoProvider mockInfoProvider;
    private List<DWHeader> mockHeaders = new ArrayList<>();

    private DWMockService mockService = new DWMockServiceImp();

    public DWMockHeaderServiceRepository(DWMockInfoProvider mockInfoProvider) {
        if (mockInfoProvider == null) {
            throw new IllegalArgumentException("mockInfoProvider is null!");
        }
        this.mockInfoProvider = mockInfoProvider;
        this.initialize();
    }

    private void initialize() {
        DWMockHeader[] headers = this.mockInfoProvider.getMockHeaders();
        // Arrays.asList returns a fixed-size list backed by the provider's array, so getAllHeader
        // callers cannot add or remove headers, and a null array makes this call throw.
        this.mockHeaders = Arrays.asList(headers);
    }

    @Override
    public DWService getService(DWHeader header, DWMethod method) throws Exception {
        // Membership uses DWHeader.equals, and the method argument is ignored, so every method of
        // a mock header gets the same mock service.
        if (mockHeaders.contains(header)) {
            return this.mockService;
        }
        return null;
    }

    @Override
    public Map<String, List<DWServiceInfo>> getServiceInfos() {
        return new HashMap<>();
    }

    @Override
    public List<DWServiceInfo> getServiceInfos(String groupName) {
        return new ArrayList<DWServiceInfo>();
    }

    @Override
    public DWServiceInfo getServiceInfo(String groupName, String serviceName) {
        return null;
    }

    @Override
    public List<DWHeader> getAllHeader() {
        return this.mockHeaders;
    }

    @Override
    public void refresh(String moduleName) throws Exception {
        // moduleName is ignored here, and the full header list is reloaded from the provider.
        this.initialize();
    }

    @Override
    public List<DWHeader> getHeaders(String moduleName) {
        List<DWHeader> result = new ArrayList<>();
        for (DWHeader header : this.mockHeaders) {
            // StringUtils.equals is null-safe, so a null moduleName matches the headers whose
            // module name is also null.
            if (StringUtils.equals(header.getModuleName(), moduleName)) {
                result.add(header);
            }
        }
        return result;
    }

    @Override
    public DWHeader getHeader(String groupName, String serviceName) {
        return null;
    }

    @Override
    public DWTargetAPI getAPI(DWServiceLocationInfo locationInfo) {
        return null;
    }
}
