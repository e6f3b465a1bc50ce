/*
 * Supplies values for management fields. A mapping key starting with "$" yields the current date,
 * time or timestamp, and any other key is looked up in the profile map of the current
 * DWServiceContext.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.data.generator.DWSQLDateValueGenerator;
import com.drarenor.app.data.generator.DWSQLTimeValueGenerator;
import com.drarenor.app.data.generator.DWSQLTimestampValueGenerator;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;

public class DWProfileManagementFieldResolver extends DWAbstractManagementFieldResolver {
    /**
     * 取得字段值
     * @param fieldName 栏位名称
     * @param mappingKey 对应到Profile的Key
     * @return 字段值
     */
    protected Object getFieldValue(String fieldName, String mappingKey) {
        if (mappingKey == null)
            return null;

        // A "$" key never reaches the profile, so an unrecognised token such as "$now" returns
        // null rather than a profile entry.
        if(mappingKey.startsWith("$")) {
            return getTimeTypeValue(mappingKey);
        } else {
            //从Profile中取得字段值
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();
            // With no profile in the context, every non-"$" key gives null.
            if (profile == null)
                return null;
            return profile.get(mappingKey);
        }
    }

    /**
     * 由特定符号取得DateTime型态值
     * @param mappingKey 以$开头的特定符号
     * @return 对应的时间型态值，无对应时为null
     */
    private Object getTimeTypeValue(String mappingKey){
        Object result=null;
        String lowerCaseMappingKey=mappingKey.toLowerCase();

        // Lowercasing makes "$DATE" and "$Date" hit the same case, and "$timestamp" and
        // "$datetime" share one branch.
        switch(lowerCaseMappingKey){
            case "$time":   //取得Time型态值
                result = DWSQLTimeValueGenerator.generate();
            break;
            case "$date":   //取得Date型态值
                result = DWSQLDateValueGenerator.generate();
            break;
            case "$timestamp":
            case "$datetime":   //取得Datetime型态值
                result = DWSQLTimestampValueGenerator.generate();
            break;
        }

        return result;
    }


}
