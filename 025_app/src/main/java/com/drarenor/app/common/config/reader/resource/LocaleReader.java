/*
 * Returns the locale Spring's LocaleContextHolder holds for the current thread, or its default
 * when none is set.
 */
package com.drarenor.app.common.config.reader.resource;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 目前线程的语系
 */
public final class LocaleReader {

	private LocaleReader() {
	}

	public static Locale getCurrentLocale() {
		return LocaleContextHolder.getLocale();
	}
}
