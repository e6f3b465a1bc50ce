/*
 * Supplies lookup data for usage configuration: fixed lists of usage units and usage types paired
 * with names from I18nUtils, the tables in dw_rdbms_tables whose names start with stats_ or
 * details_, and whether one usage unit can convert to another. The list methods build small pojos
 * in a fixed order and pass them to DWServiceResultBuilder. The table lists query through the DAO
 * with tenant handling off.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.indicator.constant.UsageType;
import com.drarenor.app.cloud.resources.service.om.IOMBaseDataService;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageUnitUtils;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class OMBaseDataServiceImpl implements IOMBaseDataService {

    @Autowired
    private DWDao dao;

    /**
     * Holds one unit code and its localized display name; the shown code fills the fields only
     * through create.
     */
    public static class UsageUnitPojo {
        private String unit;
        private String name;

        public static UsageUnitPojo create(String usageUnit, String displayName) {
            UsageUnitPojo p = new UsageUnitPojo();
            p.unit = usageUnit;
            p.name = displayName;
            return p;
        }
    }

    @Override
    public DWServiceResult getUsageUnitList() {
        List<UsageUnitPojo> result = new ArrayList<>();

        // Ten unit codes. The result keeps this order, and each name comes from
        // I18nUtils.getUsageUnitName.
        String[] unitList = {
                "time", "byte", "kilobyte", "megabyte", "gigabyte",
                "second", "minute", "hour", "day", "user"
        };
        for (String unit : unitList) {
            result.add(UsageUnitPojo.create(
                    unit,
                    I18nUtils.getUsageUnitName(unit)
            ));
        }

        return DWServiceResultBuilder.build(result);
    }

    /**
     * Has the same shape as UsageUnitPojo but is keyed by an int usage type constant.
     */
    public static class UsageTypePojo {
        private int type;
        private String name;

        public static UsageTypePojo create(int usageType, String displayName) {
            UsageTypePojo p = new UsageTypePojo();
            p.type = usageType;
            p.name = displayName;
            return p;
        }
    }

    @Override
    public DWServiceResult getUsageTypeList() {
        List<UsageTypePojo> result = new ArrayList<>();

        // Six UsageType constants, returned in this order with names from
        // I18nUtils.getUsageTypeName.
        int[] typeList = {
                UsageType.DESIGN_TIME, UsageType.RUNTIME_TIME,
                UsageType.STORAGE, UsageType.TRAFFIC,
                UsageType.DC_STORAGE, UsageType.CU
        };
        for (int type : typeList) {
            result.add(UsageTypePojo.create(
                    type,
                    I18nUtils.getUsageTypeName(type)
            ));
        }

        return DWServiceResultBuilder.build(result);
    }

    @Override
    public DWServiceResult getStatisticsTableList() throws Exception {
        // Reads the table registry and returns only the name and display name of each table.
        DWQueryInfo queryInfo = new DWQueryInfo("dw_rdbms_tables");
        queryInfo.addSelectField("table_name", "table_display_name");
        // Keeps tables whose names match the stats_ prefix pattern. getDetailsTableList is
        // identical except that it uses the details_ prefix.
        queryInfo.getCondition().addFieldInfo("table_name", DWQueryValueOperator.Like, "stats_%");

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        Object result = this.dao.select(queryInfo, option);
        return DWServiceResultBuilder.build(result);
    }

    @Override
    public DWServiceResult getDetailsTableList() throws Exception {
        DWQueryInfo queryInfo = new DWQueryInfo("dw_rdbms_tables");
        queryInfo.addSelectField("table_name", "table_display_name");
        queryInfo.getCondition().addFieldInfo("table_name", DWQueryValueOperator.Like, "details_%");

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        Object result = this.dao.select(queryInfo, option);
        return DWServiceResultBuilder.build(result);
    }

    @Override
    public DWServiceResult getUsageUnitConvertStatus(String sourceUnit, String targetUnit) {
        boolean canConvert = false;

        // The test is an OR, so canConvert is consulted when at least one unit is given. Only when
        // both units are null does the status stay false without a call.
        if ((sourceUnit != null) || (targetUnit !=null)) {
            canConvert = UsageUnitUtils.canConvert(sourceUnit, targetUnit);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        // The keys and the series list are looked up even when canConvert was skipped, so they are
        // also computed for null units.
        String sourceKey = UsageUnitUtils.lookupUnitKey(sourceUnit);
        result.put("sourceKey", sourceKey);
        result.put("sourceSeriesList", UsageUnitUtils.getSeriesList(sourceUnit));
        result.put("targetKey", UsageUnitUtils.lookupUnitKey(targetUnit));

        // The conversion flag and the key map are passed together to the builder to form the
        // response.
        return DWServiceResultBuilder.build(canConvert, result);
    }

}
