/*
 * Fills field values into a data row before it is written. When the options are a dataset
 * operation option, every generator setting of its insert option writes its value, whatever the
 * row holds and whatever its state. Then, for rows in state "C" and only when the pass is enabled,
 * the injected fixed settings resolve a real field name and fill only fields that are still null.
 * The fixed settings must be set through the setter first, and the SQL-info and query-info hooks
 * do nothing.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetInsertOption;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWFieldValueFilter implements IDWSQLFilter{
	private static Log log = LogFactory.getLog(DWFieldValueFilter.class);

	/**
	 * Option key read by isEnabled: a per-call false turns off the fixed-value pass, and a missing
	 * key counts as true.
	 */
	public static String OPTION_FIXED_FIELD_VALUE_GENERATE_ENABLED = "fixedFieldValueGeneratorEnabled";

	// 配置的固定字段值生成设置(如 tenantsid)
	private List<DWDataSetInsertOption.DWFieldValueGeneratorSetting> fixedFieldValueGeneratorSettings;

	/**
	 * Leaving this unset (null) keeps the fixed-value pass off, because isEnabled needs a non-null
	 * list.
	 */
	public void setFixedFieldValueGeneratorSettings(List<DWDataSetInsertOption.DWFieldValueGeneratorSetting> fixedFieldValueGeneratorSettings) {
		this.fixedFieldValueGeneratorSettings = fixedFieldValueGeneratorSettings;
	}

	/**
	 * No-op here and in the query-info hook below: this filter only changes data rows.
	 */
	@Override
	public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {

	}

	@Override
	public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {

	}

	@Override
	public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
		/*
		 添加固定值，如tenantsid,
		 - fixedFieldValueGeneratorSettings:配制的固定值
		 - options:是否启用模块功能
		 */
		if(options instanceof DWDataSetOperationOption){
			DWDataSetOperationOption dwDataSetOperationOption = (DWDataSetOperationOption) options;
			DWDataSetInsertOption insertOption = dwDataSetOperationOption.getInsertOption();
			List<DWDataSetInsertOption.DWFieldValueGeneratorSetting> fieldValueGeneratorSettings = insertOption.getFieldValueGeneratorSettings();
			// Unlike the fixed settings below, these settings overwrite whatever the row already
			// holds, and they run for any row state.
			for (DWDataSetInsertOption.DWFieldValueGeneratorSetting setting:fieldValueGeneratorSettings ) {
				String fieldName = setting.getFieldName();
				Object fieldValue = setting.getGenerator().generate(dataRow);
				dataRow.set(fieldName, fieldValue);
			}
		}
		// Only rows in state "C" (compared ignoring case) get fixed values; any other state skips
		// the loop even when the pass is enabled.
		if (isEnabled(options) && "C".equalsIgnoreCase(dataRow.getState())) {
			Object fieldValue;
			String fieldName;
			for (DWDataSetInsertOption.DWFieldValueGeneratorSetting setting : this.fixedFieldValueGeneratorSettings) {
				fieldName = getRealName(setting, dataRow);
				// A null or empty name, which getRealName returns when no resolver matches, skips
				// the setting instead of writing under an empty key.
				if (StringUtils.isEmpty(fieldName)) {
					continue;
				}
				if (dataRow.get(fieldName) != null) {
					continue; // 如果已经指定了值，则不解析生成
				}
				fieldValue = setting.getGenerator().generate(dataRow);
				dataRow.set(fieldName, fieldValue);
			}
		}
	}

	/**
	 * 是否启用固定字段值生成
	 * @param options
	 * @return
	 */
	private boolean isEnabled(IDWSQLOptions options) {
		// 检查是否启用配置字段
		boolean fixedEnable = this.fixedFieldValueGeneratorSettings != null;
		// With no options, only whether settings were configured decides.
		if (options == null) {
			return fixedEnable;
		}
		// 检查当前执行动作是否启用
		return options.get(OPTION_FIXED_FIELD_VALUE_GENERATE_ENABLED, true) && fixedEnable;
	}

	/**
	 * 字段名称(可能包含特殊标记)
	 * @param setting
	 * @param dataRow
	 * @return
	 */
	private String getRealName(DWDataSetInsertOption.DWFieldValueGeneratorSetting setting, DWDataRow dataRow){
		// The configured name may carry a marker; the factory picks a resolver for it, and that
		// resolver maps it to the row's actual field name.
		DWAbstractFieldNameResolver fieldNameResolver = DWFieldNameResolverFactory.getResolver(setting.getFieldName());
		if(fieldNameResolver == null){
			log.error("获取字段名称解析器异常，fieldName:"+setting.getFieldName());
			return null;
		}
		return fieldNameResolver.getRealName(dataRow);
	}
}
