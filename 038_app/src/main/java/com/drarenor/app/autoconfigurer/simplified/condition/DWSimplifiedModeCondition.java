package com.drarenor.app.autoconfigurer.simplified.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The condition matches only when dap.enableSimplifiedMode is exactly "true", ignoring case. A
 * missing property means no match.
 */
@Deprecated
public class DWSimplifiedModeCondition implements Condition{

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		boolean isSimplifiedMode = Boolean.parseBoolean( context.getEnvironment().getProperty("dap.enableSimplifiedMode") );
		return isSimplifiedMode;
	}

	/**
	 * The same switch where no Spring Environment is yet (application starting): the system property,
	 * else the environment variable dap_enableSimplifiedMode.
	 */
	public static boolean isSimplifiedMode() {
		return Boolean.parseBoolean(System.getProperty("dap.enableSimplifiedMode", System.getenv("dap_enableSimplifiedMode")));
	}
}
