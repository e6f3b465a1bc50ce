/*
 * Value object for where a RESTful service is found: its group, the request information and one
 * HTTP method. All three fields are final and set only in the constructor, so an instance never
 * changes after it is built.
 */
package com.drarenor.app.service.restful;

import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.service.DWServiceLocationInfo;

/**
 * 以群组、请求路径与 HTTP 方法描述的 RESTful 服务位置
 */
public class DWRestfulServiceLocationInfo implements DWServiceLocationInfo {

	private final String group;
	private final DWRestfulRequestInfo request;
	private final DWRequestMethod method;

	public DWRestfulServiceLocationInfo(String group, DWRestfulRequestInfo request, DWRequestMethod method) {
		this.group = group;
		this.request = request;
		this.method = method;
	}

	@Override
	public String getGroup() {
		return this.group;
	}

	public DWRestfulRequestInfo getRequest() {
		return this.request;
	}

	public DWRequestMethod getMethod() {
		return this.method;
	}
}
