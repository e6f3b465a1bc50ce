package dap.framework.service.component.schedule;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.resource.DWApplicationMessageResourceBundleUtils;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;

import java.util.Arrays;

/**
 * Throws DWBusinessException with the coded message of the platform's message bundle
 * (dwmessage: 15001 schedule not found, 15002 schedule already added, 15003 schedule operation
 * failed).
 */
public class DapScheduleThrowDWExceptionProvider implements ScheduleThrowDWExceptionProvider {

	@Override
	public void exec(String code, Object... args) throws Exception {
		exec(null, code, args);
	}

	@Override
	public void exec(Throwable cause, String code, Object... args) throws Exception {
		// The args are joined with commas, so ("a", 5) gives "a,5". A null args array gives "",
		// and a null element gives "null".
		String joinedArgs = args == null ? "" : String.join(",", Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
		String message = DWApplicationMessageResourceBundleUtils.getString(code, joinedArgs);
		// Always throws. The cause may be null.
		throw new DWBusinessException(code, message, cause);
	}
}
