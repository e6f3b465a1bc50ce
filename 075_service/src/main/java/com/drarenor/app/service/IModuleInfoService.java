/*
 * Service contract returning lists of ModuleInfo trees; both lookup methods carry the
 * @AllowAnonymous marker.
 */
package com.drarenor.app.service;

import com.drarenor.app.service.pojo.ModuleInfo;

import java.util.List;

public interface IModuleInfoService extends DWService{
	@AllowAnonymous
	List<ModuleInfo> getModuleInfos() throws Exception;

	@AllowAnonymous
	List<ModuleInfo> getModuleInfos2() throws Exception;

}
