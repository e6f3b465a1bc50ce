/*
 * Picks a locale for each HTTP request from its headers: first "locale", then "digi-locale", then
 * the first range of "digi-accept-language", and finally the servlet request's own locale. Values
 * from the first two headers are split on underscores, the third goes through the standard
 * language-range parser, and setLocale always throws.
 */
package com.drarenor.app.resource.spring;

import com.drarenor.app.resource.DWResourceBundleUtils;

import java.util.List;
import java.util.Locale;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.LocaleResolver;

public class DWLocaleResolver implements LocaleResolver {
	public Locale resolveLocale(HttpServletRequest request) {
		String localeString = request.getHeader(DWResourceBundleUtils.KEY_LOCALE);
		if (localeString == null) {
			localeString = request.getHeader(DWResourceBundleUtils.DIGI_KEY_LOCALE);
		}
		if (localeString == null) {
			Locale digiAcceptLanguageLocale = getDigiAcceptLangueLocale(request);
			if (digiAcceptLanguageLocale != null) {
				return digiAcceptLanguageLocale;
			}
			return request.getLocale();
		}
		// For example, "zh_CN" becomes language zh with country CN, and an empty header value
		// gives the JVM default locale.
		return DWResourceBundleUtils.getLocale(localeString);
	}

	public void setLocale(HttpServletRequest request, HttpServletResponse response, java.util.Locale locale) {
		throw new UnsupportedOperationException("Cannot change locale - " + "use a different locale resolution strategy");
	}

	private Locale getDigiAcceptLangueLocale(HttpServletRequest request) {
		Locale result = null;
		String digiAcceptLanguage = request.getHeader("digi-accept-language");
		if (digiAcceptLanguage != null) {
			List<Locale.LanguageRange> languageRanges = Locale.LanguageRange.parse(digiAcceptLanguage);
			if (languageRanges.size() > 0) {
				Locale locale;
				// Locale.LanguageRange.parse sorts ranges by descending weight, so index 0 is the
				// most preferred one.
				String firstRange = languageRanges.get(0).getRange();
				locale = Locale.forLanguageTag(firstRange);
				return locale;

			}
		}

		return result;
	}
}
