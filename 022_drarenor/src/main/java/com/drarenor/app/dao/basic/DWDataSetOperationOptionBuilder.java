package com.drarenor.app.dao.basic;

import com.drarenor.app.dao.filter.DWSQLManagementFieldFilter;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.utils.DWTenantUtils;

/**
 * Use to create option.
 */
public class DWDataSetOperationOptionBuilder {

	/**
	 * Read once when the class loads, so a later change to the global tenant setting does not
	 * reach options built afterwards.
	 */
	private static boolean tenantEnabled = DWTenantUtils.isTenantenabled();

	/**
	 * Create default DWDataSetOperationOption.
	 *
	 */
	public static DWDataSetOperationOption createDefaultOption(){
		DWDataSetOperationOption defaultOption = new DWDataSetOperationOption();
		//default: tenant enabled follows the global tenant setting
		defaultOption.setTenantEnabled(tenantEnabled);
		defaultOption.setRelatedTableTenantEnabled(tenantEnabled);

		return defaultOption;
	}

	/**
	 * Disables the management fields on the given option.
	 *
	 */
	public static IDWSQLOptions disabledManagementFields(IDWSQLOptions option){

		// A DWDataSetOperationOption gets its typed setter; any other IDWSQLOptions gets the raw
		// option key. A null option fails in the else branch. The same instance is returned,
		// changed in place.
		if(option instanceof DWDataSetOperationOption) {
			((DWDataSetOperationOption)option).setManagementFieldEnabled(false);
		}else {
			option.set(DWSQLManagementFieldFilter.OPTION_MANAGEMENT_FIELD_ENABLED,false);
		}

		return option;
	}

}
