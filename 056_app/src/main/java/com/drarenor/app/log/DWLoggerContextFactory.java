/*
 * Plugs into log4j as the context factory so that log4j still builds the real LoggerContext while
 * callers receive the shared DWLoggerContext. Each getContext overload delegates to
 * Log4jContextFactory, installs the result as DWLoggerContext's inner context and returns the
 * dwContext wrapper, so loggers obtained through it are DWExtendedLogger instances. It also owns
 * the static flag that gates all DWExtendedLogger output until setSettingDone(true) is called.
 */
package com.drarenor.app.log;

import java.net.URI;
import java.util.List;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;

public class DWLoggerContextFactory extends Log4jContextFactory {

	/**
	 * Starts false, so anything logged through DWExtendedLogger before setup finishes is dropped.
	 */
	private static boolean isSettingDone = false;
	private static DWLoggerContext dwContext = new DWLoggerContext("");

	public DWLoggerContextFactory(DWLoggerContext dwContext) {
		super();
		// Replaces the static wrapper, so the context given to the most recently constructed
		// factory is the one every overload returns.
		DWLoggerContextFactory.dwContext = dwContext;
	}

	@Override
	public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext,
			final boolean currentContext, final ConfigurationSource source) {

		// Only this overload stops the current inner context before building a new one from the
		// given configuration source.
		DWLoggerContext.getContext().stop();
		LoggerContext context = super.getContext(fqcn, loader, externalContext, currentContext, source);
		DWLoggerContext.setContext(context);
		return dwContext;

	}

	@Override
	public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext,
			final boolean currentContext) {

		LoggerContext context = super.getContext(fqcn, loader, externalContext, currentContext);
		DWLoggerContext.setContext(context);
		return dwContext;

	}

	@Override
	public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext,
			final boolean currentContext, final Configuration configuration) {

		LoggerContext context = super.getContext(fqcn, loader, externalContext, currentContext, configuration);
		DWLoggerContext.setContext(context);
		return dwContext;

	}

	@Override
	public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext,
			final boolean currentContext, final URI configLocation, final String name) {

		LoggerContext context = super.getContext(fqcn, loader, externalContext, currentContext, configLocation, name);
		DWLoggerContext.setContext(context);
		return dwContext;

	}

	@Override
	public LoggerContext getContext(final String fqcn, final ClassLoader loader, final Object externalContext,
			final boolean currentContext, final List<URI> configLocations, final String name) {

		LoggerContext context = super.getContext(fqcn, loader, externalContext, currentContext, configLocations, name);
		DWLoggerContext.setContext(context);
		return dwContext;

	}

	public static boolean isSettingDone() {
		return isSettingDone;
	}

	public static void setSettingDone(boolean isSettingDone) {
		DWLoggerContextFactory.isSettingDone = isSettingDone;
	}

	
}
