/*
 * Serves the paged ISV usage-amount list either locally or by relaying the query to another cloud.
 * When the params' source reports it was invoked, identity is verified and the local usage-amount
 * service answers. Otherwise the params are wrapped under the key "params" and sent with method
 * "get" to the OMISVUsageAmountCrossCloud/List resource of another cloud. The reply is
 * deserialized into the paginated result type through the Gson TypeToken.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageAmountCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMISVUsageAmountService;
import com.drarenor.app.cloud.resources.service.pojo.ISVUsageAmountPageableCrossCloudQueryParams;
import com.drarenor.app.dao.DWDao;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service(value = "OMISVUsageAmountCrossCloudServiceImpl")
public class OMISVUsageAmountCrossCloudServiceImpl implements IOMISVUsageAmountCrossCloudService {
	@Autowired
	private DWDao dao;
	@Autowired
	private ISVInfoProvider provider;
	@Autowired
	private UsageIndicatorManager indicatorManager;

	/**
	 * Resolved lazily as a proxy on first use.
	 */
	@Lazy
	@Autowired
	private IOMISVUsageAmountService iomisvUsageAmountService;

	@Override
	public DWPaginationListMapServiceResult getList(ISVUsageAmountPageableCrossCloudQueryParams params)
			throws Exception {
		if (params.getSource().isInvoked()) {
			// 匿名校验
			CrossCloudQueryUtils.verifyIdentity();

			return iomisvUsageAmountService.getList(params);
		} else {
			// 呼叫异云ISV查询数据接口
			Type type = new TypeToken<DWPaginationListMapServiceResult>() {
			}.getType();
			String[] resourceNames = new String[] { "OMISVUsageAmountCrossCloud", "List" };

			Map<String, Object> invokeParams = Collections.singletonMap("params", params);
			return (DWPaginationListMapServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params,
					resourceNames, invokeParams, type, "get");
		}
	}
}
