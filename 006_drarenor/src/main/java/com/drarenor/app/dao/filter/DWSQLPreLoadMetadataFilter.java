/*
 * Before a query runs, makes sure the metadata container holds an entry for the queried table and
 * for each cascading query's reference. Only the DWQueryInfo overload does any work; the other two
 * are empty.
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

public class DWSQLPreLoadMetadataFilter implements IDWSQLFilter {
    private static Log log = LogFactory.getLog(DWSQLPreLoadMetadataFilter.class);
    @Override
    public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {

    }

    @Override
    public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
        if (queryInfo.getTableName() == null || queryInfo.getTableName().isEmpty()){
            return;
        }

        tryLoadMetadata(queryInfo.getTableName());

        if (options instanceof DWDataSetOperationOption){
            List<DWCascadeQueryInfo> cascadeQueryInfoList = ((DWDataSetOperationOption) options).getCascadingQueryList();
            // Cascading references are checked only when the options are a
            // DWDataSetOperationOption, since only that type carries the cascading query list.
            cascadeQueryInfoList.stream().forEach(cascadeQueryInfo -> tryLoadMetadata(cascadeQueryInfo.getReference()));
        }
    }

    @Override
    public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {

    }

    private void tryLoadMetadata (String name){
        try {
            // The typed lookup as DWRdbmsMetadata is made only when no entry exists yet. Any
            // exception is logged as a warning and swallowed, so a failed lookup never stops the
            // query.
            if(DWMetadataContainer.get(name) == null){
                DWMetadataContainer.get(name, DWRdbmsMetadata.class);
            }
        }catch (Exception e){
            log.warn(String.format("DWSQLPreLoadMetadataFilter try load metadata(name=%s) failed!", name), e);
        }

    }
}
