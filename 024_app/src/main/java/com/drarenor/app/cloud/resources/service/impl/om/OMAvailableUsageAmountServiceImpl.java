/*
 * Reads and upserts monthly quota rows in crusc_om_isv_quota, each identified by year, month, isv,
 * indicatorId and area. get and postSync first ask CrossCloudQueryUtils.convert whether the
 * request belongs elsewhere. A non-null result sends the raw params to the other cloud's
 * InCurrentCloud or SyncInCurrentCloud resource, while null runs getInCurrentCloud or
 * postSyncInCurrentCloud here. Both local methods issue their DAO calls with tenant handling
 * turned off.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMAvailableUsageAmountCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMAvailableUsageAmountService;
import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountCrossCloudSyncParams;
import com.drarenor.app.cloud.resources.service.pojo.AvailableUsageAmountSyncParams;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWBaseServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("OMAvailableUsageAmountServiceImpl")
public class OMAvailableUsageAmountServiceImpl implements IOMAvailableUsageAmountService {

    @Autowired
    private DWDao dao;

    /**
     * Lazy injection breaks the mutual dependency with the cross-cloud service, which holds this
     * service in turn.
     */
    @Lazy
    @Autowired
    private IOMAvailableUsageAmountCrossCloudService crossCloudService;

    @Override
    public DWBaseServiceResult get(AvailableUsageAmountSyncParams params) throws Exception {

        AvailableUsageAmountCrossCloudSyncParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);
        if(crossCloudQueryParams != null) {
            //call others cloud
            Type resultType = new TypeToken<DWBaseServiceResult>() {}.getType();

            // The remote call targets the InCurrentCloud resource, the variant that in this class
            // queries the table without routing again.
            String[] resourceNames = new String[]{"OMAvailableUsageAmount","InCurrentCloud"};
            Map<String, Object> invokeParams = new HashMap<>();
            invokeParams.put("params",params);
            // The target comes from params.getCloud(). The converted params only decide that a
            // remote call is needed and are not themselves sent.
            return CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, resultType, "get");
        }else{
            //current cloud search
            return this.getInCurrentCloud(params);
        }

    }

    @Override
    public DWBaseServiceResult getInCurrentCloud(AvailableUsageAmountSyncParams params) throws Exception {

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // Arguments bind by position, so the array below must keep the year, month, isv,
        // indicatorId, area order of the placeholders.
        String sql = "SELECT * FROM crusc_om_isv_quota where year=? and month=? and isv=? and indicatorId=? and area=?";
        List<Map<String, Object>> queryResult = this.dao.select(option, sql, new Object[]{params.getYear(), params.getMonth(), params.getIsv(), params.getIndicatorId(), params.getArea()});
        //若沒有搜尋到結果集...
        Map<String,Object> data;
        // When no row matches, a default map is returned that echoes the five keys and sets
        // primaryQuota and extraQuota to 0, so callers always receive data; for example, a query
        // for month 3 with no stored quota yields month 3 with both quotas 0.
        if(queryResult.size() == 0){
            data = new LinkedHashMap<>();
            data.put("isv", params.getIsv());
            data.put("indicatorId", params.getIndicatorId());
            data.put("area", params.getArea());
            data.put("year",params.getYear());
            data.put("month",params.getMonth());
            data.put("primaryQuota",0);
            data.put("extraQuota",0);
        }else{
            // If several rows share the key, only the first row returned is used.
            data = queryResult.get(0);
        }

        return DWServiceResultBuilder.build(data);
    }

    @Override
    public DWBaseServiceResult postSync(AvailableUsageAmountSyncParams params) throws Exception {

        AvailableUsageAmountCrossCloudSyncParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);
        if(crossCloudQueryParams != null) {
            //call others cloud
            Type resultType = new TypeToken<DWBaseServiceResult>() {}.getType();
            String[] resourceNames = new String[]{"OMAvailableUsageAmount","SyncInCurrentCloud"};
            Map<String, Object> invokeParams = new HashMap<>();
            invokeParams.put("params",params);
            return CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params.getCloud(), resourceNames, invokeParams, resultType, "post");
        }else{
            //current cloud sync
            return this.postSyncInCurrentCloud(params);
        }
    }

    @Override
    public DWBaseServiceResult postSyncInCurrentCloud(AvailableUsageAmountSyncParams params) throws Exception {
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        // 判斷要用insert或update
        String sql = "SELECT id FROM crusc_om_isv_quota where year=? and month=? and isv=? and indicatorId=? and area=?";

        // Only the id is fetched, since whether it exists alone decides between insert and update.
        List<Map<String, Object>> queryResult = this.dao.select(option, sql, new Object[]{
                params.getYear(),
                params.getMonth(),
                params.getIsv(),
                params.getIndicatorId(),
                params.getArea(),
        });

        // The id value is cast to Long, so the DAO must return it as a Long. An empty result
        // leaves updateId null, which selects the insert path.
        Long updateId = (queryResult.size() > 0) ? (Long)queryResult.get(0).get("id") : null;

        DWDataRow row = new DWDataSet().newTable("crusc_om_isv_quota").newRow();
        // Both quota values are written whether the row is new or already exists.
        row.set("primaryQuota", params.getPrimaryQuota()).set("extraQuota", params.getExtraQuota());

        // A new row needs all five key columns so that later lookups with the same conditions find
        // it.
        if (updateId == null) {
            row.set("isv", params.getIsv())
                    .set("indicatorId", params.getIndicatorId())
                    .set("area", params.getArea())
                    .set("year", params.getYear())
                    .set("month", params.getMonth());
        } else {
            // An update leaves the key columns unchanged, resets alarmFlag to null, and marks the
            // row with its id and $state "U" so that dao.execute applies it to that record.
            row.set("alarmFlag", null)
                    .set("id", updateId)
                    .set("$state", "U");
        }

        // The write receives the same tenant-disabled option as the lookup.
        Object result = this.dao.execute(row.getDWDataSet(), option);
        return DWServiceResultBuilder.build(result);
    }
}
