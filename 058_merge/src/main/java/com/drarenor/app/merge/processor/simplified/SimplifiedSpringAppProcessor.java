/*
 * Works out where spring-application.xml lives for a source simplified app and for the merged app,
 * and hands parsing and merging to the modular SpringAppProcessor. Both getters return absolute
 * path strings. The source file is found under backend path/develop/conf, the merged file under
 * merged app path/conf. readBeanAndComponentScan and merge both take the same two caller-owned
 * Element lists and forward them by reference, so anything the modular processor puts into or
 * reads from them is shared with the caller.
 */
package com.drarenor.app.merge.processor.simplified;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.pojo.SourceSimplifiedAppInfo;
import com.drarenor.app.merge.processor.modular.SpringAppProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public final class SimplifiedSpringAppProcessor {
    private static final Logger log = LogManager.getLogger(SimplifiedSpringAppProcessor.class);

    /**
     * The same file name is used on both the source side and the merged side.
     */
    final static String FILE_NAME = "spring-application.xml";

    final static String NODE_BEAN = "bean";
    /**
     * Written with its context: prefix, matching the qualified tag name as it appears in the XML.
     */
    final static String NODE_COMPONENT_SCAN = "context:component-scan";

    final static String NODE_ATTRIBUTE_ID = "id";
    final static String NODE_ATTRIBUTE_CLASS = "class";
    final static String NODE_ATTRIBUTE_BASE_PACKAGE = "base-package";

    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private SimplifiedSpringAppProcessor() {

    }

    /**
     * 取得來源簡化式應用程式的 spring-application.xml 檔案路徑
     *
     * @param context        共用物件
     * @param sourceAppInfo  來源簡化式應用程式資訊
     * @return spring-application.xml路徑
     */
    public static String getSpringApplicationFile(MergeAppContext context,
                                                  SourceSimplifiedAppInfo sourceAppInfo) {

        // The context argument is not used; the location depends only on the source app's backend
        // path.
        Path springXmlPath = sourceAppInfo.getBackendPath().resolve("develop")
                                          .resolve("conf")
                                          .resolve(FILE_NAME);
        // A relative backend path is turned into an absolute one against the process working
        // directory.
        return springXmlPath.toFile().getAbsolutePath();
    }

    /**
     * 取得合併後應用程式的 spring-application.xml 檔案路徑
     *
     * @param context        共用物件
     * @return spring-application.xml路徑
     */
    public static String getMergedSpringApplicationFile(MergeAppContext context) {
        // Unlike the source side there is no develop segment; the merged app path string is joined
        // directly with conf.
        Path springXmlPath = Paths.get(context.getMergedAppPath(),
                                       "conf",
                                       FILE_NAME);
        return springXmlPath.toFile().getAbsolutePath();
    }

    /**
     * 解析來源 spring-application.xml 檔案，取出 bean 及 component-scan
     *
     * @param context                                   共用物件
     * @param sourceSpringApplicationFile               來源spring-application.xml檔案路徑
     * @param beanList                                  bean清單
     * @param componentScanList                         component-scan清單
     */
    public static void readBeanAndComponentScan(MergeAppContext context,
                                                String sourceSpringApplicationFile,
                                                List<Element> beanList,
                                                List<Element> componentScanList) {

        // The two lists are passed as references, not copies, so any elements the modular
        // processor adds to them are visible to the caller afterwards.
        SpringAppProcessor.readBeanAndComponentScan(context,
                                                    sourceSpringApplicationFile,
                                                    beanList,
                                                    componentScanList);
    }

    /**
     * 合併 bean 及 component-scan
     *
     * @param context                                   共用物件
     * @param sourceSpringApplicationFile               來源spring-application.xml檔案路徑
     * @param targetMergedSpringApplicationFile         合併後spring-application.xml檔案路徑
     * @param beanList                                  bean清單
     * @param componentScanList                         component-scan清單
     */
    public static void merge(MergeAppContext context,
                             String sourceSpringApplicationFile,
                             String targetMergedSpringApplicationFile,
                             List<Element> beanList,
                             List<Element> componentScanList) {

        // Forwards the source path, the target path and the same two list references without
        // change; the result depends only on the modular SpringAppProcessor.
        SpringAppProcessor.merge(context,
                                 sourceSpringApplicationFile,
                                 targetMergedSpringApplicationFile,
                                 beanList,
                                 componentScanList);
    }

}
