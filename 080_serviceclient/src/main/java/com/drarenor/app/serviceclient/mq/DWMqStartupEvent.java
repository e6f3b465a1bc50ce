/*
 * Runs at startup as a Spring Boot command-line runner and calls DWMq.init only under two
 * conditions. The arguments passed to run must differ from the application's original source
 * arguments, and their first entry must be "run", ignoring case.
 */
package com.drarenor.app.serviceclient.mq;

import java.util.Arrays;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;

public class DWMqStartupEvent implements CommandLineRunner, Ordered {

	private DWMq mq;

	private ApplicationArguments applicationArguments;

	public DWMqStartupEvent(DWMq mq, ApplicationArguments applicationArguments) {
		super();
		this.mq = mq;
		this.applicationArguments = applicationArguments;
	}

	@Override
	public int getOrder() {
		// Order 0 places this runner relative to other Ordered runners.
		return 0;
	}

	@Override
	public void run(String... args) throws Exception {
		// Skips initialization whenever the arguments match the process's original arguments.
		if (Arrays.equals(args, this.applicationArguments.getSourceArgs())) {
			return;
		}

		// 僅在run命令時初始化
		if(!"run".equalsIgnoreCase(args[0])) {
			return;
		}

		// 初始化MQ
		this.mq.init();
	}

}
