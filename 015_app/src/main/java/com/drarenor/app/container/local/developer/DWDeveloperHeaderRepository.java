/*
 * Loads developer headers from DWDeveloperHeaderDefiner into a list, logs each one, and answers
 * header queries by module name. Construction and refresh run the same initialization, which
 * replaces the list outright. So refresh reloads every header, whatever module is named.
 * Single-header lookup by name and API resolution return null here for any input.
 */
package com.drarenor.app.container.local.developer;

import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.local.developer.definer.DWDeveloperHeaderDefiner;
import com.drarenor.app.service.DWServiceLocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Developer 本机模式下的标头仓库
 *
 */
public class DWDeveloperHeaderRepository implements DWHeaderRepository {

	/** 日志处理对象 */
	static Log log = LogFactory.getLog(DWDeveloperHeaderRepository.class);

	/** 标头资料 */
	protected List<DWHeader> headers;

	/**
	 * An exception from initialization is only printed, and the object is still built. The list is
	 * created before the definer runs, so a definer failure leaves it empty rather than null.
	 */
	public DWDeveloperHeaderRepository() {
		try {
			this.initialize();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public List<DWHeader> getAllHeader() {
		return headers;
	}

	/** 由标头定义器取得的开发者标头资料全部加入列表 */
	private void initialize() throws Exception {
		headers = new ArrayList<DWHeader>();

		DWDeveloperHeaderDefiner definer = new DWDeveloperHeaderDefiner();
		List<DWHeader> developerHeaders = definer.getDeveloperHeaders();

		headers.addAll(developerHeaders);

		this.log();
	}

	/** 显示所有标头的类型名称等资料 */
	private void log() {
		StringBuilder message = new StringBuilder();
		int i = 0;
		for (DWHeader header : headers) {
			// The builder is reused and cleared for each header, so every log line carries one
			// header, numbered from 1.
			message.setLength(0);
			message.append(">>> Found Developer Header ").append(++i).append(".");
			message.append("module=").append(header.getModuleName());
			message.append(", service name=").append(header.getServiceName());
			message.append(", type=").append(header.getServiceType().getName());
			log.info(message.toString());
		}
	}

	@Override
	public void refresh(String moduleName) throws Exception {
		initialize();
	}

	@Override
	public List<DWHeader> getHeaders(String moduleName) {
		List<DWHeader> result = new ArrayList<DWHeader>();

		for (DWHeader header : headers) {
			// StringUtils.equals treats two nulls as equal, so a null module name selects headers
			// that have no module.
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
