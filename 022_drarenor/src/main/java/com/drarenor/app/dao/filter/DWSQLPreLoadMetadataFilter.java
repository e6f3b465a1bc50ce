/*
 * Warms the metadata container before a query runs. For a DWQueryInfo with a non-empty table name
 * it loads that table's metadata and, when the options are dataset-operation options, the metadata
 * of each cascading query's reference too. Load failures are logged as warnings and do not stop
 * the query; the SQL-text and data-row overloads do nothing.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWCascadeQueryInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWSQLPreLoadMetadataFilter implements IDWSQLFilter{
    private static Log log= LogFactory.getLog(DWSQLPreLoadMetadataFilter.class);

    @Override
    public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {

    }

    @Override
    public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
        // A null or empty table name skips all loading, cascades included.
        if (queryInfo.getTableName() == null || queryInfo.getTableName().isEmpty()) {
            return;
        }
        //提前加载元数据
        tryLoadMetadata(queryInfo.getTableName());
        // instanceof is false for null, so null options load only the main table.
        if(options instanceof DWDataSetOperationOption){
            DWDataSetOperationOption dsOption=(DWDataSetOperationOption) options;
            List<DWCascadeQueryInfo> cascadeQueryInfoList = dsOption.getCascadingQueryList();
            // Each reference goes through tryLoadMetadata on its own, so one failed load does not
            // stop the rest.
            cascadeQueryInfoList.stream().forEach(c->tryLoadMetadata(c.getReference()));
        }
    }
    private void tryLoadMetadata(String name){
        try {
            // The typed RDBMS lookup, whose result is discarded, runs only when nothing is
            // registered under the name yet.
            if(DWMetadataContainer.get(name)
                   ==null){
                DWMetadataContainer.get(name, DWRdbmsMetadata.class);
            }
        }
        catch (Exception ex){
            // Any exception is swallowed here so a metadata problem surfaces later, not during
            // preloading.
            log.warn(String.format("DWSQLPreLoadMetadataFilter try load metadata(name=%s) failed!",name),ex);
        }
    }
    @Override
    public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {

    }
}
