/*
 * Lists the usage indicators owned by one ISV, optionally narrowed by a text filter, as simple
 * maps of id, name and parent. Indicators come from the manager's full list and are filtered in
 * memory. Each match then becomes a LinkedHashMap, so its keys keep their insertion order in the
 * result.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.indicator.BaseUsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageIndicatorService;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("OMISVUsageIndicatorServiceImpl")
public class OMISVUsageIndicatorServiceImpl implements IOMISVUsageIndicatorService {

    @Autowired
    private UsageIndicatorManager manager;

    @Override
    public DWServiceResult getList(String isv, String idOrNameFilter) throws Exception {
        // A null isv is rejected with an argument error naming the isv parameter. An empty isv is
        // accepted and matches only owners that equal it, ignoring case.
        if (isv == null) {
            throw new DWArgumentException("isv", "isv is null!");
        }

        List<UsageIndicator> indicators = this.manager.getAll();
        List<UsageIndicator> matchedList = indicators.stream()
                .filter(i -> {
                    // The owner must equal isv, ignoring case. With a non-empty filter, the id or
                    // the name must also contain it, ignoring case, so the filter "Disk" matches
                    // the id "cloud_disk".
                    if (isv.equalsIgnoreCase(i.getOwner())) {
                        if (idOrNameFilter != null && !idOrNameFilter.isEmpty()) {
                            return i.getId().toLowerCase().contains(idOrNameFilter.toLowerCase()) ||
                                    i.getName().toLowerCase().contains(idOrNameFilter.toLowerCase());
                        }

                        return true;
                    }

                    return false;
                })
                .collect(Collectors.toList());

        List<Map<String, Object>> result = new ArrayList<>();
        for (UsageIndicator indicator : matchedList) {
            Map<String, Object> indicatorSimpleInfo = new LinkedHashMap<>();
            // The map is added before it is filled; the list holds the same reference, so the
            // later puts show up in the result.
            result.add(indicatorSimpleInfo);

            indicatorSimpleInfo.put("indicatorId", indicator.getId());
            indicatorSimpleInfo.put("indicatorName", indicator.getName());

            BaseUsageIndicator parent = indicator.getParent();

            // Indicators with no parent get null for both parent and parentName rather than
            // missing keys.
            indicatorSimpleInfo.put("parent", parent == null ? null : parent.getId());
            indicatorSimpleInfo.put("parentName", parent == null ? null : parent.getName());
        }

        return DWServiceResultBuilder.build(result);
    }
}
