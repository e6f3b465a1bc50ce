/*
 * Gson skips a field when its name is in exclude, or when include is not empty and the name is
 * missing from it; no class is ever skipped as a whole.
 */
package com.drarenor.app.json.strategy;

import com.drarenor.app.service.view.DWViewConfig;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 数据视图的字段过滤(Gson 序列化策略), 依 @DWViewConfig 的配置: 列于 exclude 的字段不输出;
 * include 不为空时只输出列于其中的字段.
 */
public class DWViewFieldFilter implements ExclusionStrategy {

	private final Set<String> includes;
	private final Set<String> excludes;

	public DWViewFieldFilter(DWViewConfig viewConfig) {
		this.includes = new HashSet<>(Arrays.asList(viewConfig.include()));
		this.excludes = new HashSet<>(Arrays.asList(viewConfig.exclude()));
	}

	@Override
	public boolean shouldSkipField(FieldAttributes field) {
		String name = field.getName();
		// Exclude wins over include, so a name in both is skipped; for example, include {a, b}
		// with exclude {b} outputs only a.
		return this.excludes.contains(name) || (!this.includes.isEmpty() && !this.includes.contains(name));
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}
}
