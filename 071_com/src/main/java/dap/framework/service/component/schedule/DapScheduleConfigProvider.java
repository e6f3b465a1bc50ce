package dap.framework.service.component.schedule;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.utils.DWServiceChainUtils;
import com.drarenor.utils.DWTenantUtils;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;

/**
 * The scheduler's settings in a DAP program: tenancy as the DAO has it (DWTenantUtils, tenant
 * column from the setting tenantColumnname), worker timeout from the layered settings, the service
 * chain as DWServiceChainUtils has it (on once the app's identity is set).
 */
public class DapScheduleConfigProvider implements ScheduleConfigProvider {

	private static final String PROPERTY_KEY_TENANT_COLUMN_NAME = "tenantColumnname";

	@Override
	public boolean isServiceChainEnabled() {
		return DWServiceChainUtils.isServiceChainEnabled();
	}

	@Override
	public boolean isTenantEnabled() {
		return DWTenantUtils.isTenantenabled();
	}

	@Override
	public String getTenantColumnName() {
		// Falls back to tenantsid when the setting tenantColumnname is unset.
		return DWApplicationConfigUtils.getProperty(PROPERTY_KEY_TENANT_COLUMN_NAME, "tenantsid");
	}

	@Override
	public String getTenantTagByColumnName() {
		// For example, the column tenantsid gives the tag ${tenantsid}.
		return "${" + getTenantColumnName() + "}";
	}

	@Override
	public long getDistributedScheduleWorkerTimeout(String defaultValue) {
		// Throws NumberFormatException when the setting, or the default passed in, is not a whole
		// number.
		return Long.parseLong(DWApplicationConfigUtils.getProperty("distributedScheduleWorkerTimeout", defaultValue));
	}
}
