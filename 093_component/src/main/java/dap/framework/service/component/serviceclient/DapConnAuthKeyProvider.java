/*
 * Loads the connection authentication key from a file whose path DWPathUtils supplies. A blank
 * file is rejected, and otherwise the Base64-decoded contents are returned as a UTF-8 string. A
 * failure to resolve the path or read the file is logged with its stack trace and rethrown
 * unchanged.
 */
package dap.framework.service.component.serviceclient;

import com.obnenia.component.serviceclient.api.ConnAuthKeyProvider;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.serviceclient.TenantAdminServiceClient;
import com.drarenor.app.serviceclient.util.ServiceClientUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DapConnAuthKeyProvider implements ConnAuthKeyProvider {
	/**
	 * Logs under the TenantAdminServiceClient category, in line with the TAG prefix below.
	 */
	private static Log log = LogFactory.getLog(TenantAdminServiceClient.class);
	// tag for log
	private static final String TAG = "[TenantAdminServiceClient] ";

	@Override
	public String get() throws Exception {
		String connAuthKeyPath = null;
		String encodedConnAuthKey = null;
		try {
			connAuthKeyPath = DWPathUtils.getConnAuthKeyPath();
		} catch (Exception e) {
			ServiceClientUtil.logStackTrace(log, e);
			throw e;
		}
		// 取得connauthkey
		try {
			encodedConnAuthKey = new String(Files.readAllBytes(Paths.get(connAuthKeyPath)));
		} catch (IOException e) {
			ServiceClientUtil.logStackTrace(log, e);
			throw e;
		}
		// connauthkey為空，拋出exception
		if (StringUtils.isBlank(encodedConnAuthKey)) {
			// Whitespace-only content counts as blank too, so an empty or space-filled file ends
			// here.
			log.error(TAG + "no ConnAuthKey");
			throw new Exception("no ConnAuthKey");
		}

		// base64解密
		byte[] base64decodedBytes = Base64.getDecoder().decode(encodedConnAuthKey);
		String connAuthKey = new String(base64decodedBytes, StandardCharsets.UTF_8);

		return connAuthKey;
	}
}
