/*
 * Reports the tenant id stored in the current context's profile under the IAM tenant key.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.TenantProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

public class DapTenantProvider implements TenantProvider {

	@Override
	public String getTenantId() {
		DWServiceContext context = DWServiceContext.getContext();
		// A null profile throws NullPointerException here, and a non-String value under the key
		// fails the cast.
		String tenantId = (String) context.getProfile().get(DWTenantUtils.getIamTenantIdKey());
		return tenantId;
	}
	
}
