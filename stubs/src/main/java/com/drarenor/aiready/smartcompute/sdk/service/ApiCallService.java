// Stand-in for the maker's smart-compute SDK (com.drarenor.aiready.smartcompute.sdk): calls an API by name.
package com.drarenor.aiready.smartcompute.sdk.service;

import java.util.Map;

public interface ApiCallService {

    Map callApi(String apiName, String parameterJson);

    Map callApi(String apiName, Object parameter);
}
