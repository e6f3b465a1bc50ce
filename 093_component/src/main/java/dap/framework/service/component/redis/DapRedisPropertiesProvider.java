package dap.framework.service.component.redis;

import com.obnenia.component.redis.api.RedisPropertiesProvider;
import com.drarenor.app.common.DWPropertiesUtils;

import java.util.Properties;

/**
 * Supplies the Redis settings from the application's dw-redis.properties.
 */
public class DapRedisPropertiesProvider implements RedisPropertiesProvider {

	/**
	 * Never returns null, so callers need no null check; an empty set means no settings.
	 */
	@Override
	public Properties get() {
		Properties properties = DWPropertiesUtils.getApplicationProperties("dw-redis");
		// An absent file gives no Redis names.
		return properties == null ? new Properties() : properties;
	}

}
