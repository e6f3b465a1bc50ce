/*
 * Resolves the name of the single integer primary-key column for a data row's table and caches it
 * by table name, so metadata is normally read once per table. getRealName checks the shared map
 * and, on a miss, calls getPrimaryKey, which reads RDBMS metadata from the container. An empty
 * string stands for "no usable key" and is cached like any other result.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsField;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWPrimaryKeyFieldNameResolver extends DWAbstractFieldNameResolver {
    private static Log log= LogFactory.getLog(DWPrimaryKeyFieldNameResolver.class);
    /**
     * Table name to key name, shared across threads; getPrimaryKey never returns null, so empty
     * strings are what mark tables without a usable key.
     */
    private Map<String,String> map=new ConcurrentHashMap();


    @Override
    public String getRealName(DWDataRow dataRow) {
        String tableName = dataRow.getDataTable().getName();
        String primaryKey = map.get(tableName);
        if (primaryKey == null) {
            //初始化表的主键，只查询元数据一次
            primaryKey = getPrimaryKey(tableName);
            // Two threads can both miss and compute; putIfAbsent keeps the first entry and only
            // that thread logs, while each returns the value it computed itself.
            if (map.putIfAbsent(tableName, primaryKey) == null) {
                log.info("初始化插入表的主键："+tableName+"--->"+primaryKey);
            }
        }
        return primaryKey;
    }

    private String getPrimaryKey(String tableName) {
        String primaryKey="";
        DWRdbmsMetadata metadata = DWMetadataContainer.get(tableName,DWRdbmsMetadata.class);
        List<String> list = metadata.getPrimaryKeys().stream().filter(Objects::nonNull).collect(Collectors.toList());
        // Only a single-column key qualifies; no key, or a composite such as [id, code], leaves
        // the empty name.
        if(list.size()==1){
            primaryKey=list.get(0);
            DWRdbmsField field = metadata.getField(primaryKey);
            String valueType = field.getValueType();
            // The type comparison ignores case, so "int" passes while, for example, "BIGINT"
            // resets the name to empty.
            if(!"INT".equalsIgnoreCase(valueType)){
                log.info(tableName+"表的主键【"+primaryKey+"】不是数值类型，不予自动插入。");
                primaryKey="";
            }
        }
        return primaryKey;
    }

}
