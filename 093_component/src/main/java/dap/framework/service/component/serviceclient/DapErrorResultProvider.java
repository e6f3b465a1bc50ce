/*
 * Builds the service client's error response map by passing the HTTP status and the exception to
 * StandardExceptionOutput, the same builder DapServiceProvider uses for failed invocations.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.ErrorResultProvider;
import com.drarenor.gateway.output.StandardExceptionOutput;

import java.util.Map;

import org.springframework.http.HttpStatus;

public class DapErrorResultProvider implements ErrorResultProvider {

	@Override
	public Map<String, Object> get(HttpStatus httpStatus, Throwable exception) {
		Map<String, Object> standardErrorMessage = StandardExceptionOutput.getStandardErrorResult(httpStatus, exception);
		return standardErrorMessage;
	}

}
