package com.drarenor.app.cloud.resources.util;

import org.springframework.util.AntPathMatcher;

/**
 * Matches request URLs against the include/exclude patterns of the usage recorder (Ant style:
 * "/restful/service/*&#47;ITestService/**").
 */
public class ExcludePatternHelper {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    /**
     * @return the pattern when the URL matches it, otherwise null
     */
    public static String getMatchingPattern(String pattern, String requestUrl) {
        if (pattern == null || requestUrl == null) {
            return null;
        }
        // In Ant matching, * stays within one path segment and ** spans any number of segments;
        // the pattern must match the whole URL.
        return MATCHER.match(pattern, requestUrl) ? pattern : null;
    }
}
