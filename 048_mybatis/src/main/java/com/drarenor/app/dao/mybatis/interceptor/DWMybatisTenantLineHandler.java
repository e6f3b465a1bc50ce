/*
 * Supplies the tenant condition for MyBatis-Plus tenant-line handling, taking the tenant id from
 * the current service context profile and skipping tables when tenancy is off or the table is on
 * the ignore list.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.drarenor.app.dao.mybatis.DWMybatisConstants;
import com.drarenor.app.dao.mybatis.utils.DWMybatisIgnoreTenantUtil;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

public class DWMybatisTenantLineHandler implements TenantLineHandler {


    /**
     * Set once at class load from the tenantColumnname system property, defaulting to tenantsid.
     */
    private static String tenantColumnName = DWMybatisConstants.tenantColumnname;
    private static String IAM_TENANTSIDKEY = DWTenantUtils.getIAMTenantSidKey();


    @Override
    public Expression getTenantId() {
        Long tenantsid = null;
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // The profile value must be a Long or the cast fails; without the key, null is returned.
        if (profile.containsKey(IAM_TENANTSIDKEY)){
            tenantsid = (Long) profile.get(IAM_TENANTSIDKEY);
            return new LongValue(tenantsid);
        }else{
            return null;    //租戶尚未啟用
        }
    }

    @Override
    public boolean ignoreTable(String tableName) {
        // With tenancy off, every table is ignored.
        if (!DWTenantUtils.isTenantenabled()){
            return true;
        }
        return DWMybatisIgnoreTenantUtil.isIgnore(tableName);
    }

	@Override
    public String getTenantIdColumn() { return tenantColumnName; }
}
