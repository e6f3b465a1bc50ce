/*
 * Gives the cache component the token of the request being served, read from the service context
 * each time it is asked.
 */
package dap.framework.service.component.cache;

import com.obnenia.component.cache.api.CacheRequestContextProvider;
import com.drarenor.app.service.DWServiceContext;

public class DapCacheRequestContextProvider implements CacheRequestContextProvider{
    @Override
    public String getToken() {
        return DWServiceContext.getContext().getToken();
    }

}
