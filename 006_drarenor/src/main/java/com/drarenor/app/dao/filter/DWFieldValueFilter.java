/*
 * Fills field values on a data row in two passes inside doFilter(DWDataRow, ...). First, each
 * generator listed in the insert option of a DWDataSetOperationOption writes its field. Then, if
 * enabled, the fixed generators given through setFixedFieldValueGeneratorSettings fill only the
 * fields that are still null. Fixed settings name their fields indirectly, and getRealName turns
 * each one into a real field name through a resolver from DWFieldNameResolverFactory. The SQL and
 * query overloads of doFilter do nothing.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetInsertOption;
import com.drarenor.app.data.DWDataSetInsertOption.DWFieldValueGeneratorSetting;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWFieldValueFilter implements IDWSQLFilter {
    private static Log log = LogFactory.getLog(DWFieldValueFilter.class);
    /**
     * Option key read by isEnabled. When the options lack it the default is true, so the fixed
     * pass runs unless a caller passes false.
     */
    public static String OPTION_FIXED_FIELD_VALUE_GENERATE_ENABLED = "fixedFieldValueGeneratorEnabled";

    /**
     * Stays null until the setter is called, and while it is null the fixed pass is switched off
     * (see isEnabled).
     */
    private List<DWFieldValueGeneratorSetting> fixedFieldValueGeneratorSettings;

    /**
     * 设置固定栏位的字段值加工器设定清单
     * @param fixedFieldValueGeneratorSettings 固定栏位的字段值加工器设定清单
     */
    public void setFixedFieldValueGeneratorSettings(List<DWFieldValueGeneratorSetting> fixedFieldValueGeneratorSettings) {
        this.fixedFieldValueGeneratorSettings = fixedFieldValueGeneratorSettings;
    }

    @Override
    public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
    }

    @Override
    public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
    }

    @Override
    public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
        //由Options指定加工器的字段值
        if(options instanceof DWDataSetOperationOption){
            DWDataSetOperationOption dwDataSetOperationOption = (DWDataSetOperationOption) options;
            DWDataSetInsertOption insertOption = dwDataSetOperationOption.getInsertOption();
            List<DWFieldValueGeneratorSetting> fieldValueGeneratorSettings = insertOption.getFieldValueGeneratorSettings();
            // These generators overwrite the field unconditionally, whatever the row's state or
            // current value.
            for(DWFieldValueGeneratorSetting setting : fieldValueGeneratorSettings){
                String fieldName=setting.getFieldName();
                Object fieldValue = setting.getGenerator().generate(dataRow);
                dataRow.set(fieldName,fieldValue);
            }
        }
        //固定的加工器
        if (this.isEnabled(options) && "C".equalsIgnoreCase(dataRow.getState())) {
            for (DWFieldValueGeneratorSetting setting : this.fixedFieldValueGeneratorSettings) {
                String fieldName = this.getRealName(setting, dataRow);
                // An empty name means no resolver was found or the resolver gave no name, so the
                // setting is skipped instead of failing the row.
                if (StringUtils.isEmpty(fieldName) == false) {
                    if (dataRow.get(fieldName) == null) {
                        Object fieldValue = setting.getGenerator().generate(dataRow);
                        dataRow.set(fieldName, fieldValue);
                    }
                }
            }
        }
    }

    /**
     * 是否启用
     * @param options 执行语法的选项
     * @return 是否执行固定栏位的字段值加工
     */
    private boolean isEnabled(IDWSQLOptions options){
        //若记录集元数据中，没有指定固定栏位的字段值加工器设定，则不执行加工动作
        boolean fixedEnable = (this.fixedFieldValueGeneratorSettings != null);
        //没有指定选项，则回传记录集元数据中预设的结果
        if (options == null)
            return fixedEnable;

        //有指定选项，则同时判断记录集元数据是否满足条件
        return ((boolean) options.get(OPTION_FIXED_FIELD_VALUE_GENERATE_ENABLED, true)) && fixedEnable;
    }

    /**
     * 动态取得栏位名称(Dynamic FieldName)
     * @param setting 字段值加工器设定
     * @param dataRow 数据列
     * @return 栏位名称
     */
    private String getRealName(DWFieldValueGeneratorSetting setting, DWDataRow dataRow){
        DWAbstractFieldNameResolver fieldNameResolver = DWFieldNameResolverFactory.getResolver(setting.getFieldName());
        if (fieldNameResolver == null){
            log.error("获取字段名称解析器异常，fieldName:"+setting.getFieldName());
            return null;
        }else{
            return fieldNameResolver.getRealName(dataRow);
        }
    }

}
