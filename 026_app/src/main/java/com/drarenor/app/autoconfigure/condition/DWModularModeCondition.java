/*
 * Decides at startup whether the application runs in modular mode; it serves both as a Spring
 * Condition and, through isModularMode, as a direct check.
 */
package com.drarenor.app.autoconfigure.condition;

import com.drarenor.app.common.DWPathUtils;

import java.io.File;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 模块化模式: 程序的工作目录(后端根目录)下有模块文件夹 platform/module 或 application/module,
 * 且未以 dap.enableSimplifiedMode=true (系统属性或环境变量 dap_enableSimplifiedMode) 启用简化模式.
 * 在应用启动事件时就要判断, 那时还没有 Spring Environment, 所以只看系统属性、环境变量与文件夹;
 * 判断时不载入 DWPathUtils, 它的路径在程序设定好工作目录之后才定下来.
 */
public class DWModularModeCondition implements Condition {

	private static final String KEY_SIMPLIFIED_MODE = "dap.enableSimplifiedMode";

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return isModularMode();
	}

	public static boolean isModularMode() {
		// The system property wins over the environment variable, whose name has its dots replaced
		// by underscores; any value other than "true", ignoring case, leaves simplified mode off.
		String simplifiedMode = System.getProperty(KEY_SIMPLIFIED_MODE, System.getenv(KEY_SIMPLIFIED_MODE.replace('.', '_')));
		if (Boolean.parseBoolean(simplifiedMode)) {
			return false;
		}
		String backendPath = System.getProperty("user.dir");
		// The working directory is the base, and either layer's module folder is enough; only
		// DWPathUtils name constants are used here, not its paths.
		return isFolder(backendPath, DWPathUtils.APP) || isFolder(backendPath, DWPathUtils.PLATFORM);
	}

	private static boolean isFolder(String backendPath, String layer) {
		return new File(backendPath + File.separator + layer + File.separator + DWPathUtils.MODULE).isDirectory();
	}
}
