/*
 * Registers the scheduler's four provider implementations as Spring beans under fixed names,
 * because other code fetches them by name: DapScheduleServiceProvider, for one, looks up
 * "scheduleRequestContextProvider". It also supplies a default fuse option. Each provider is built
 * with no constructor arguments and reads its settings or context from static utilities at call
 * time, so the order in which these beans are created does not matter.
 */
package dap.framework.component.autoconfigure;

import com.drarenor.gateway.fuse.execute.DWFuseOption;
import com.obnenia.component.schedule.api.ScheduleConfigProvider;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleServiceProvider;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;

import dap.framework.service.component.schedule.DapScheduleConfigProvider;
import dap.framework.service.component.schedule.DapScheduleRequestContextProvider;
import dap.framework.service.component.schedule.DapScheduleServiceProvider;
import dap.framework.service.component.schedule.DapScheduleThrowDWExceptionProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The providers the scheduler looks up by name (DWScheduleAutoConfiguration depends on them).
 */
@Configuration
public class DapScheduleAutoConfiguration {

	/**
	 * Renaming any of these bean names breaks the lookups by name, such as the one in
	 * DapScheduleServiceProvider.innerInvoke.
	 */
	@Bean(value = "scheduleConfigProvider")
	public ScheduleConfigProvider scheduleConfigProvider() {
		return new DapScheduleConfigProvider();
	}

	@Bean(value = "scheduleRequestContextProvider")
	public ScheduleRequestContextProvider scheduleRequestContextProvider() {
		return new DapScheduleRequestContextProvider();
	}

	@Bean(value = "scheduleServiceProvider")
	public ScheduleServiceProvider scheduleServiceProvider() {
		return new DapScheduleServiceProvider();
	}

	@Bean(value = "scheduleThrowDWExceptionProvider")
	public ScheduleThrowDWExceptionProvider scheduleThrowDWExceptionProvider() {
		return new DapScheduleThrowDWExceptionProvider();
	}

	/**
	 * The default options of the fuse, which the schedule context waits for.
	 */
	@Bean(value = "dw-fuse-default-option")
	@ConditionalOnMissingBean(name = "dw-fuse-default-option")
	public DWFuseOption fuseDefaultOption() {
		// The annotations above register this bean only when no bean named dw-fuse-default-option
		// exists yet, so a host program's own option takes precedence.
		return DWFuseOption.getDefaultOption();
	}
}
