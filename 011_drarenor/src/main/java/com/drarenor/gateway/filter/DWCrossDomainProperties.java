/*
 * Collects cross-domain filter settings as string key/value pairs and an ordered set of URL
 * patterns through chainable put and addUrlPatterns calls, then hands them out as a read-only map
 * view and a new array.
 */
package com.drarenor.gateway.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * 跨域過濾器屬性設定
 * 
 * <pre>
 *   {@code
 *     ...
 *     import com.drarenor.gateway.filter.DWCrossDomainProperties;
 *     ...
 *     @Bean
 *     DWCrossDomainProperties DWCrossDomainProperties() {
 *        return new DWCrossDomainProperties()
 *                .put("allowCredentials", "true")
 *                .put("allowedMethods", "*")  
 *                .addUrlPatterns("*.*");
 *     }
 *   }
 * </pre>
 *
 */
public class DWCrossDomainProperties {
	/**
	 * A repeated key replaces its earlier value.
	 */
	private Map<String, String> settings = new HashMap<String, String>();
	/**
	 * Keeps insertion order and drops duplicates, so adding "/a", "/b", "/a" yields ["/a", "/b"].
	 */
	private Set<String> urlPatterns = new LinkedHashSet<>();

	/**
	 * 新增一項跨域過濾器的設定項目
	 */
	public DWCrossDomainProperties put(String key, String value) {
		this.settings.put(key, value);
		return this;
	}

	/**
	 * 新增需要套用跨域過濾邏輯的路徑
	 */
	public DWCrossDomainProperties addUrlPatterns(String... urlPatterns) {
		// Rejects a null array; the elements themselves are not checked.
		Assert.notNull(urlPatterns, "UrlPatterns must not be null");
		Collections.addAll(this.urlPatterns, urlPatterns);
		return this;
	}

	/**
	 * 回傳所有設定
	 */
	public Map<String, String> getSettings() {
		// A view, so later put calls show through it.
		return Collections.<String, String> unmodifiableMap(this.settings);
	}

	/**
	 * 回傳要套用的路徑
	 */
	public String[] getUrlPatterns() {
		// Sized to the set, so toArray fills and returns this same array.
		String[] urlPatternArray = new String[this.urlPatterns.size()];
		return this.urlPatterns.toArray(urlPatternArray);
	}

	/**
	 * 路徑陣列的包裝，未設定時回傳空陣列
	 */
	public static class UrlPatterns {
		private String[] urlPatternArray = null;

		public UrlPatterns(String... urlPatterns) {
			urlPatternArray = urlPatterns;
		}

		public String[] get() {
			// Null only when the constructor is passed a null array; calling it with no arguments
			// already gives an empty array.
			if (urlPatternArray == null) {
				return new String[0];
			}

			// The stored array itself, so callers' edits persist.
			return urlPatternArray;
		}
	}
}
