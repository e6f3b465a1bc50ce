// Stand-in for the maker's DW HTTP client library (com.drarenor.http): maps hosts to app ids by the
// property-key rule "<appId>Url = <base url>" of the Spring environment (e.g. iamUrl → iam). It also
// hands the environment to DWAppUriUtils, which resolves service names by the same rule.
package com.drarenor.http.client.spring;

import com.drarenor.http.client.DWHTTPHostAppIdMapper;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

public class DWSpringPKVRuleHostAppIdMapMapper implements DWHTTPHostAppIdMapper {

    private static final String KEY_SUFFIX = "Url";

    private final AbstractEnvironment environment;

    public DWSpringPKVRuleHostAppIdMapMapper(AbstractEnvironment environment) {
        this.environment = environment;
        DWAppUriUtils.setEnvironment(environment);
    }

    @Override
    public String getAppId(HttpHost host) {
        return hostMap().get(hostKey(host.getHostName(), host.getPort()));
    }

    private Map<String, String> hostMap() {
        Map<String, String> map = new HashMap<>();
        for (PropertySource<?> source : environment.getPropertySources()) {
            if (!(source instanceof EnumerablePropertySource)) {
                continue;
            }
            for (String key : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
                if (key.length() <= KEY_SUFFIX.length() || !key.endsWith(KEY_SUFFIX)) {
                    continue;
                }
                try {
                    URI uri = URI.create(String.valueOf(environment.getProperty(key)).trim());
                    if (uri.getHost() != null) {
                        map.putIfAbsent(hostKey(uri.getHost(), uri.getPort()),
                                key.substring(0, key.length() - KEY_SUFFIX.length()));
                    }
                } catch (IllegalArgumentException notAUrl) {
                    // a "...Url" key whose value is no URL names no host
                }
            }
        }
        return map;
    }

    private static String hostKey(String hostName, int port) {
        return hostName.toLowerCase() + (port < 0 ? "" : ":" + port);
    }
}
