package com.drarenor.resource.simplified.spring;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.resource.simplified.utils.DWSimplifiedI18nPropertiesUtils;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.support.AbstractMessageSource;

/**
 * The messages of the service group that the current call runs in (the service context's group),
 * from its layered bundles in ConfigPool; a code the group lacks goes to the parent source (the
 * application's messages).
 */
public class DWSimplifiedServiceGroupMessageSource extends AbstractMessageSource {

	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		String groupName = DWServiceContext.getContext().getGroupName();
		// Outside a group call nothing resolves here, so the parent source answers.
		if (groupName == null) {
			return null;
		}
		// Only the group's bundle under the default base name is read.
		return ConfigPool.getInstance()
				.getModuleI18nProperties(groupName, DWSimplifiedI18nPropertiesUtils.DEFAULT_BASE_NAME, locale)
				.getProperty(code);
	}

	@Override
	protected MessageFormat resolveCode(String code, Locale locale) {
		String message = resolveCodeWithoutArguments(code, locale);
		// Uses the same lookup as the no-argument case, wrapped as a MessageFormat for the given
		// locale.
		return message == null ? null : createMessageFormat(message, locale);
	}
}
