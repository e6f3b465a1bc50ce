package dap.framework.service.component.redisson;

import com.obnenia.component.redisson.api.RedissonRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

/**
 * Supplies the distributed-lock component with the profile of the current request, read from the
 * service context bound to the calling thread.
 */
public class DapRedissonRequestContextProvider implements RedissonRequestContextProvider {
    @Override
    public Map<String, Object> getProfile() {
        // The context is read on each call, so the profile is that of the calling thread.
        return DWServiceContext.getContext().getProfile();
    }

}
