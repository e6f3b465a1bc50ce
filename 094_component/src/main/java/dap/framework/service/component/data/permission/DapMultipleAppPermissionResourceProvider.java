/*
 * Chooses the data-permission schema and value JSON by the app that a request came from: the
 * service context's group name is mapped to a source app id, and a non-blank id selects a resource
 * file named after it. Otherwise the parent provider's JSON is returned.
 */
package dap.framework.service.component.data.permission;

import com.drarenor.app.common.DWResourceUtils;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.service.DWServiceContext;

import org.springframework.util.StringUtils;

/**
 * 实现多应用权限的实现
 */
public class DapMultipleAppPermissionResourceProvider extends DapDataPermissionResourceProvider{

    public static final String FILE_NAME_SCHEMAS_PLACEHOLDER = "%s-data-permission-schemas.json";
    public static final String FILE_NAME_VALUES_PLACEHOLDER = "%s-data-permission-values.json";

    @Override
    public String getDataPermissionSchemasJson() {
        String appId = getOriginAppId();
        // hasText treats null, empty and whitespace-only ids alike, so all of them fall back; for
        // app id X the file read is X-data-permission-schemas.json.
        if(StringUtils.hasText(appId)){
            return DWResourceUtils.getApplicationResourceString(String.format(FILE_NAME_SCHEMAS_PLACEHOLDER,appId));
        }else{
            return super.getDataPermissionSchemasJson();
        }
    }

    @Override
    public String getDataPermissionValueJson() {
        String appId = getOriginAppId();
        if(StringUtils.hasText(appId)){
            return DWResourceUtils.getApplicationResourceString(String.format(FILE_NAME_VALUES_PLACEHOLDER,appId));
        }else{
            return super.getDataPermissionValueJson();
        }
    }

    /**
     * 取得由来自哪个应用
     */
    private String getOriginAppId(){
        return DWSourceAppAwareUtils.getSourceAppId(DWServiceContext.getContext().getGroupName());
    }
}
