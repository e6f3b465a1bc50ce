package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.eai.DWEAIServiceLocationInfo;
import com.drarenor.gateway.controller.EaiController;
import com.drarenor.gateway.filter.exceptions.DWEaiMethodNotFoundException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Locates the EAI service that an EAI call names (the "name" of its digi-service header) and puts
 * it on the request for the filters after it and for EaiController ("targetAPI",
 * "isDWMethodAllowAnonymous"). A name that no EAI service has is answered with the EAI error of
 * DWEaiMethodNotFoundException, and the call goes no further.
 */
public class DWEaiServiceMethodLocateFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String eaiServiceId = null;
		// A missing header parses to null, and a header that is no JSON object throws. Both leave
		// eaiServiceId null, which locate answers as not found.
		try {
			Map<?, ?> digiService = DWGsonProvider.getGson().fromJson(request.getHeader("digi-service"), Map.class);
			// A name that is not a string is turned into its text by String.valueOf.
			eaiServiceId = digiService == null || digiService.get("name") == null ? null : String.valueOf(digiService.get("name"));
		} catch (RuntimeException e) {
			logger.warn("[DWEaiServiceMethodLocateFilter] digi-service is no JSON object: " + e.getMessage());
		}
		if (locate(request, response, eaiServiceId, false)) {
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * @return whether the EAI service or callback was found; when not, the error is answered
	 */
	static boolean locate(HttpServletRequest request, HttpServletResponse response, String eaiServiceId,
			boolean callback) throws IOException {
		// A null id skips the container lookup and goes straight to the not-found answer.
		DWTargetAPI api = eaiServiceId == null ? null
				: DWContainerContext.getInstance().getAPI(new DWEAIServiceLocationInfo(eaiServiceId, callback));
		if (!DWTargetAPI.isValid(api)) {
			try {
				// The error is written here because no handler method runs for this request.
				// Exceptions other than IOException are wrapped to fit the signature.
				EaiController.write(EaiController.getErrorAnswer(new DWEaiMethodNotFoundException(eaiServiceId),
						EaiController.getHeaders(request)), response);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
			// false tells the caller not to go on with the chain, since the response already holds
			// the answer.
			return false;
		}
		request.setAttribute("targetAPI", api);
		request.setAttribute("isDWMethodAllowAnonymous", api.getMethod().allowAnonymous());
		// For a callback, the id is the value of the callback header. It becomes the service name
		// in the service context.
		DWServiceContext.getContext().setDigiServiceName(eaiServiceId);
		return true;
	}
}
