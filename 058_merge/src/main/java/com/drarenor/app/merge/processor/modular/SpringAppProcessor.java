/*
 * Merges spring-application.xml files across apps. readBeanAndComponentScan collects the
 * root-level bean and component-scan elements of one source app into lists the caller owns. merge
 * parses the target app's file, appends the collected elements not already present, and writes the
 * merged file. Beans are matched by id, or by class when there is no id; component-scans are
 * matched by base-package. Existing target entries and earlier list entries win, and failures
 * during parsing and merging are logged and swallowed.
 */
package com.drarenor.app.merge.processor.modular;

import com.drarenor.app.merge.MergeAppContext;
import com.drarenor.app.merge.MergeAppUtils;
import com.drarenor.app.merge.processor.FileProcessor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * spring-application.xml相關處理: 以目標應用的檔案為底, 加入其他應用的 bean 及 component-scan。
 */
public final class SpringAppProcessor {

    private static final Logger log = LogManager.getLogger(SpringAppProcessor.class);

    final static String FILE_NAME = "spring-application.xml";

    final static String NODE_BEAN = "bean";
    /**
     * The prefix is kept literally because XmlFileUtils parses without namespace awareness, so
     * this name matches the tag as written in the file.
     */
    final static String NODE_COMPONENT_SCAN = "context:component-scan";

    final static String NODE_ATTRIBUTE_ID = "id";
    final static String NODE_ATTRIBUTE_CLASS = "class";
    final static String NODE_ATTRIBUTE_BASE_PACKAGE = "base-package";

    private SpringAppProcessor() {
    }

    /**
     * 合併後的 spring-application.xml: workspace/dap-merged-app/application/conf/spring-application.xml
     */
    public static String getTargetSpringApplicationFile(String workspace) {
        return Paths.get(FileProcessor.getTargetApplicationConfDir(workspace), FILE_NAME).toString();
    }

    /**
     * 來源應用的 spring-application.xml: workspace/rootDir/develop/conf/spring-application.xml
     */
    public static String getSpringApplicationFile(String workspace, String rootDir) {
        return Paths.get(workspace, rootDir, FileProcessor.DEVELOP_DIR, FileProcessor.CONF_DIR, FILE_NAME).toString();
    }

    /**
     * 解析來源檔, 將根元素下的 bean 及 component-scan 加入兩個清單
     */
    public static void readBeanAndComponentScan(MergeAppContext context, String sourceFile,
                                                List<Element> beanList, List<Element> componentScanList) {
        if (Files.notExists(Paths.get(sourceFile))) {
            log.info(MergeAppUtils.indentMessage(context, "不存在的文件: " + sourceFile));
            return;
        }
        try {
            Element root = XmlFileUtils.read(sourceFile).getDocumentElement();
            // Only direct children of the root are collected, with tag names compared ignoring
            // case; a bean nested inside another element is not collected on its own.
            List<Element> beans = XmlFileUtils.childElements(root, NODE_BEAN);
            List<Element> componentScans = XmlFileUtils.childElements(root, NODE_COMPONENT_SCAN);
            // Both lists are filled only after both lookups succeed, so a file that fails to parse
            // leaves the lists unchanged; results accumulate across calls.
            beanList.addAll(beans);
            componentScanList.addAll(componentScans);
            log.info(MergeAppUtils.indentMessage(context, String.format("bean: %d, component-scan: %d", beans.size(), componentScans.size())));
        } catch (Exception e) {
            log.error(MergeAppUtils.indentMessage(context, "讀取 spring-application.xml 時出錯: " + sourceFile), e);
        }
    }

    /**
     * 合併 bean 及 component-scan: 已有的 bean id (無 id 時以 class 判斷) 及 base-package 不再加入。
     *
     * @param sourceFile 目標應用的 spring-application.xml
     * @param targetFile 合併後的 spring-application.xml
     */
    public static void merge(MergeAppContext context, String sourceFile, String targetFile,
                             List<Element> beanList, List<Element> componentScanList) {
        if (Files.notExists(Paths.get(sourceFile))) {
            log.error(MergeAppUtils.indentMessage(context, "目標應用的 spring-application.xml 不存在: " + sourceFile));
            return;
        }
        try {
            Document document = XmlFileUtils.read(sourceFile);
            Element root = document.getDocumentElement();
            Set<String> beanKeys = new HashSet<>();
            // Seeding with the target's own keys makes its beans win over any source bean with the
            // same key.
            for (Element bean : XmlFileUtils.childElements(root, NODE_BEAN)) {
                beanKeys.add(beanKey(bean));
            }
            for (Element bean : beanList) {
                // Source beans are handled in list order, so the first bean with a given key is
                // kept; all beans are appended to the root before any component-scan.
                if (beanKeys.add(beanKey(bean))) {
                    XmlFileUtils.appendImported(root, bean);
                } else {
                    log.warn(MergeAppUtils.indentMessage(context, "bean 已存在, 不合併: " + beanKey(bean)));
                }
            }
            Set<String> basePackages = new HashSet<>();
            for (Element componentScan : XmlFileUtils.childElements(root, NODE_COMPONENT_SCAN)) {
                basePackages.add(componentScan.getAttribute(NODE_ATTRIBUTE_BASE_PACKAGE));
            }
            for (Element componentScan : componentScanList) {
                // A repeated base-package is skipped silently, without the warning that a
                // duplicate bean gets.
                if (basePackages.add(componentScan.getAttribute(NODE_ATTRIBUTE_BASE_PACKAGE))) {
                    XmlFileUtils.appendImported(root, componentScan);
                }
            }
            XmlFileUtils.write(document, targetFile);
        } catch (Exception e) {
            log.error(MergeAppUtils.indentMessage(context, "合併 spring-application.xml 時出錯: " + e.getMessage()), e);
        }
    }

    /**
     * Key used for duplicate checks: the bean's id, or "class:" plus its class when the id is
     * empty. For example, id="x" class="a.B" gives x and class="a.B" alone gives class:a.B, so two
     * beans of the same class without ids count as duplicates.
     */
    private static String beanKey(Element bean) {
        String id = bean.getAttribute(NODE_ATTRIBUTE_ID);
        return id.isEmpty() ? NODE_ATTRIBUTE_CLASS + ":" + bean.getAttribute(NODE_ATTRIBUTE_CLASS) : id;
    }
}
