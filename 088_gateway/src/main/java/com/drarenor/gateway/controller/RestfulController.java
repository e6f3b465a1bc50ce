package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.filter.DWMethodLocateFilter;
import com.drarenor.gateway.filter.exceptions.DWRestfulMethodNotFoundException;
import com.drarenor.gateway.result.DWResultHandlerList;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Invokes the service method that the gateway filters located for a /restful/service or
 * /restful/standard call and that passed their checks (request attributes targetAPI and
 * dwParameters), with the call's profile, and answers its result as the result-handler chain makes
 * it (the standard output), with the response headers and status that the service context holds.
 */
@RestController
@Profile({ "RestfulService", "RestfulStandard" })
public class RestfulController {

	@RequestMapping({ "/restful/service/**", "/restful/standard/**" })
	public ResponseEntity<Object> invoke(HttpServletRequest request) throws Exception {
		DWTargetAPI api = (DWTargetAPI) request.getAttribute("targetAPI");
		DWParameters parameters = (DWParameters) request.getAttribute(DWMethodLocateFilter.ATTRIBUTE_PARAMETERS);
		// Both attributes come from the gateway filters. If either is missing, or the API is not
		// valid, the call answers as a method not found for the request URI.
		if (!DWTargetAPI.isValid(api) || parameters == null) {
			throw new DWRestfulMethodNotFoundException(request.getRequestURI());
		}
		DWServiceContext context = DWServiceContext.getContext();
		// A null profile becomes an empty map, so invoke always receives a map.
		Map<String, Object> profile = context.getProfile() == null ? new HashMap<>() : context.getProfile();
		Object result = DWContainerContext.getInstance().invoke(api, parameters, profile);
		Object answer = DWResultHandlerList.getInstance().process(result);
		HttpHeaders headers = new HttpHeaders();
		// String.valueOf turns a null header value into the text "null". set replaces any earlier
		// value for the same name.
		context.getResponseHeader().forEach((name, value) -> headers.set(name, String.valueOf(value)));
		// Status and headers are read only after invoke and result handling. Whatever the service
		// context holds at that point is what gets answered.
		return ResponseEntity.status(context.getStatusCode()).headers(headers).body(answer);
	}
}
