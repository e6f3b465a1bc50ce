/*
 * Resolves message codes by searching ConfigPool's application bundles one base name at a time and
 * returning the first hit. The constructor fixes the search list; both resolve methods share the
 * same lookup, and resolveCode wraps the text in a MessageFormat so arguments can be substituted.
 */
package com.drarenor.resource.simplified.spring;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.resource.simplified.utils.DWSimplifiedI18nPropertiesUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.context.support.AbstractMessageSource;

/**
 * The application's messages in simplified mode: the layered application bundles of ConfigPool,
 * the default base name first, then the extra base names in their order.
 */
public class DWSimplifiedApplicationMessageSource extends AbstractMessageSource {

	private final List<String> baseNames = new ArrayList<>();

	public DWSimplifiedApplicationMessageSource(String[] extraBaseNames) {
		this.baseNames.add(DWSimplifiedI18nPropertiesUtils.DEFAULT_BASE_NAME);
		if (extraBaseNames != null) {
			for (String baseName : extraBaseNames) {
				// Elements must be non-null. Empty names and repeats, including a repeat of the
				// default name, are skipped, so {"", "x", "x"} yields the default followed by x.
				if (!baseName.isEmpty() && !this.baseNames.contains(baseName)) {
					this.baseNames.add(baseName);
				}
			}
		}
	}

	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		for (String baseName : this.baseNames) {
			String message = ConfigPool.getInstance().getApplicationI18nProperties(baseName, locale).getProperty(code);
			if (message != null) {
				return message;
			}
		}
		// Null tells AbstractMessageSource that this source cannot resolve the code, so it can
		// fall back to a parent source or a default message.
		return null;
	}

	@Override
	protected MessageFormat resolveCode(String code, Locale locale) {
		String message = resolveCodeWithoutArguments(code, locale);
		return message == null ? null : createMessageFormat(message, locale);
	}
}
