/*
 * Produces a field value by reading the tenant sid entry from the current service context's
 * profile; the row passed in is not used.
 */
package com.drarenor.app.data.generator;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.util.Map;

public class DWTenantsidValueGenerator implements IDWFieldValueGenerator {

	@Override
	public Object generate(DWDataRow row) {
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		return profile.get(DWTenantUtils.getIAMTenantSidKey());
	}

}
