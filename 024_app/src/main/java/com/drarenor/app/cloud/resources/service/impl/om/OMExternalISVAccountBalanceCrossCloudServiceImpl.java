/*
 * Sets the assigned year and month of external ISV account balances, across clouds. When the
 * request says it was invoked from another cloud, the caller's identity is verified and the change
 * runs in this cloud. Otherwise the whole params object is forwarded by a POST to the other
 * cloud's resource, and the reply is deserialized into the same result type.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVAccountBalanceCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMExternalISVAccountBalanceService;
import com.drarenor.app.cloud.resources.service.pojo.ExternalISVAccountBalanceCrossCloudUpdateParams;
import com.drarenor.app.service.DWBaseServiceResult;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("OMExternalISVAccountBalanceCrossCloudServiceImpl")
public class OMExternalISVAccountBalanceCrossCloudServiceImpl implements IOMExternalISVAccountBalanceCrossCloudService {

    @Lazy
    @Autowired
    private IOMExternalISVAccountBalanceService isvAccountBalanceService;

    @Override
    @SuppressWarnings("unchecked")
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> postAssignYearMonth(@Valid @NotNull ExternalISVAccountBalanceCrossCloudUpdateParams params) throws Exception {
        DWBaseServiceResult<Boolean, List<Map<String, Object>>> result;
        if (params.getSource().isInvoked()) {
            CrossCloudQueryUtils.verifyIdentity();
            result = this.isvAccountBalanceService.postAssignYearMonthInSelfCloud(params.getYear(), params.getMonth());


        } else {
            // The anonymous TypeToken subclass keeps the full generic result type past erasure, so
            // the remote reply is deserialized into the nested map list.
            Type type = new TypeToken<DWBaseServiceResult<Boolean, List<Map<String, Object>>>>() {
            }.getType();

            String[] resourceNames = new String[]{
                    "OMExternalISVAccountBalanceCrossCloud", "AssignYearMonth"};

            // The params object is sent whole under the "params" key.
            Map<String, Object> invokeParams = Collections.singletonMap("params", params);

            result = (DWBaseServiceResult) CrossCloudQueryUtils.invokeOtherCloudCRUSCService(params,
                    resourceNames, invokeParams, type, "post");

        }

        return result;
    }
}
