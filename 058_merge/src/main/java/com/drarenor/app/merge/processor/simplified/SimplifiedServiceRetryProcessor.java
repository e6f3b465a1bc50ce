/*
 * Builds the paths of the per-layer service-retry-config JSON file, once for a source simplified
 * app and once for the merged app, and hands the merge itself to the modular
 * ServiceRetryProcessor. The source file sits under the app's backend path in develop/conf, while
 * the merged file sits directly under conf in the merged app path. The merge method takes plain
 * path strings, such as those the two getters return, and passes them on unchanged.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.enums.SimplifiedDAPConfigLayer;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;
import com.drarenor.app.merge.processor.modular.ServiceRetryProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SimplifiedServiceRetryProcessor {

    private static final Logger log = LogManager.getLogger(SimplifiedServiceRetryProcessor.class);

    /**
     * The %s is filled with the layer's toString() in lower case, so a layer whose toString() is
     * "X" gives service-retry-config-x.json.
     */
    final static String FILE_FORMAT_SERVICE_RETRY_CONFIG = "service-retry-config-%s.json";

    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private SimplifiedServiceRetryProcessor() {

    }

    /**
     * 取得來源簡化式應用程式的 service-retry-config-{layer}.json 檔案路徑
     *
     * @param context        共用物件
     * @param sourceAppInfo  來源簡化式應用程式資訊
     * @param configLayer    設定層級
     * @return service-retry-config-{layer}.json路徑
     */
    public static String getServiceRetryConfigFile(MergeAppContext context,
                                                   SourceSimplifiedAppInfo sourceAppInfo,
                                                   SimplifiedDAPConfigLayer configLayer) {
        // The path goes backend path, then develop, then conf, then the formatted file name; the
        // context argument plays no part here.
        Path serviceRetryConfigPath = sourceAppInfo.getBackendPath()
                                                   .resolve("develop")
                                                   .resolve("conf")
                                                   .resolve(String.format(FILE_FORMAT_SERVICE_RETRY_CONFIG,
                                                                          configLayer.toString().toLowerCase()));
        // A relative backend path is made absolute against the process working directory.
        return serviceRetryConfigPath.toFile().getAbsolutePath();
    }

    /**
     * 取得合併後應用程式的 service-retry-config-{layer}.json 檔案路徑
     *
     * @param context        共用物件
     * @param configLayer    設定層級
     * @return service-retry-config-{layer}.json路徑
     */
    public static String getMergedServiceRetryConfigFile(MergeAppContext context,
                                                         SimplifiedDAPConfigLayer configLayer) {
        // Unlike the source path there is no develop segment: the merged app path string is joined
        // straight with conf and the file name.
        Path serviceRetryConfigPath = Paths.get(context.getMergedAppPath(),
                                                "conf",
                                                String.format(FILE_FORMAT_SERVICE_RETRY_CONFIG,
                                                              configLayer.toString().toLowerCase()));
        return serviceRetryConfigPath.toFile().getAbsolutePath();
    }

    /**
     * 合併 service-retry-config
     *
     * @param context               共用物件
     * @param sourceServiceRetryConfigFile   來源service-retry-config-{layer}.json檔案路徑
     * @param targetMergedServiceRetryConfigFile   合併後service-retry-config-{layer}.json檔案路徑
     */
    public static void merge(MergeAppContext context,
                             String sourceServiceRetryConfigFile,
                             String targetMergedServiceRetryConfigFile) {
        // Pure delegation; the source and target file names are passed through exactly as given.
        ServiceRetryProcessor.merge(context, sourceServiceRetryConfigFile, targetMergedServiceRetryConfigFile);
    }

}
