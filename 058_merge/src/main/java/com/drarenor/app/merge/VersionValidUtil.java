/*
 * Checks, before merging, that every source app in the context agrees on dependency versions.
 * validDapVersion reads each app's DAP dependency through PomProcessor, tags it with its source
 * app, and passes only if a single version remains after grouping. valid3rdPartyVersion applies
 * the same test separately to each groupId:artifactId across all apps' third-party dependencies.
 * Conflicts are logged at error level, listing each version followed by the unique ids of the apps
 * that use it, and the outcome is returned as a boolean rather than thrown.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.pojo.MvnDependencyInfo;
import com.drarenor.app.merge.pojo.SourceAppInfo;
import com.drarenor.app.merge.processor.PomProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class VersionValidUtil {

    private static final Logger log = LogManager.getLogger(VersionValidUtil.class);

    private VersionValidUtil() {
    }

    public static boolean validDapVersion(MergeAppContext context) {

        log.info(MergeAppUtils.createStepTitleMessage(context, "檢測", "DAP 版本"));

        boolean result = false;

        List<MvnDependencyInfo> dependencyInfoList = new ArrayList<>();
        for (Map.Entry<String, SourceAppInfo> entry : context.getAppInfoMap().entrySet()) {
            // Each app yields one DAP dependency; tagging it with its source app lets the conflict
            // report name which app uses which version.
            MvnDependencyInfo dependencyVersionInfo = PomProcessor.readDap(context, entry.getValue());

            dependencyVersionInfo.setSourceAppInfo(entry.getValue());

            dependencyInfoList.add(dependencyVersionInfo);
        }

        // Versions must be non-null, because groupingBy rejects null keys. For example, apps A and
        // B on 1.2 and app C on 1.3 yield {1.2=[A, B], 1.3=[C]}; that is two keys, so the check
        // fails.
        Map<String, List<MvnDependencyInfo>> groupByVersion = dependencyInfoList.stream().collect(Collectors.groupingBy(MvnDependencyInfo::getVersion));
        if (groupByVersion.entrySet().size() > 1) {
            log.error(MergeAppUtils.indentMessage(1, "**檢測結果** DAP版號不一致!"));
            groupByVersion.forEach((k, v) -> {
                StringBuilder msg = new StringBuilder();
                msg.append(MergeAppUtils.indentMessage(2, "DAP 版本="))
                        .append(k)
                        .append(" [來源應用]=");
                v.forEach(info -> {
                    msg.append(" ").append(info.getSourceAppInfo().getUniqueId());
                });

                log.error(msg);
            });
        } else {
            result = true;
        }

        if (result) {
            // This is reached only when one version exists, so the first entry stands for all
            // apps.
            log.info(MergeAppUtils.indentMessage(1, "**檢測結果** 所有的應用都使用的 DAP 版本為: " + dependencyInfoList.get(0).getVersion()));
        }

        return result;
    }

    public static boolean valid3rdPartyVersion(MergeAppContext context) {

        log.info(MergeAppUtils.createStepTitleMessage(context, "檢測", "第三方類庫版本"));

        // Starts true and is cleared by any conflicting library without returning early, so every
        // conflict is logged in a single run.
        boolean result = true;
        List<MvnDependencyInfo> dependencyInfoList = new ArrayList<>();
        for (Map.Entry<String, SourceAppInfo> entry : context.getAppInfoMap().entrySet()) {
            log.info(MergeAppUtils.createSubStepTitleMessage(context, "應用", entry.getValue().getUniqueId()));
            List<MvnDependencyInfo> dependencies = PomProcessor.read3rdParty(context.getDevMode(), context.getWorkspace(), entry.getValue());
            for (MvnDependencyInfo dependency : dependencies) {
                dependency.setSourceAppInfo(entry.getValue());
            }

            dependencyInfoList.addAll(dependencies);
        }

        // Keying on groupId:artifactId brings the same library from different apps together. For
        // example, com.x:lib at 1.0 in app A and at 2.0 in app B becomes one key with two
        // versions. A library used by only one app forms a single-version group and passes.
        Map<String, List<MvnDependencyInfo>> groupByGroupIdArtifactId = dependencyInfoList.stream().collect(Collectors.groupingBy(dependency -> dependency.getGroupId() + ":" + dependency.getArtifactId()));
        for (Map.Entry<String, List<MvnDependencyInfo>> entry : groupByGroupIdArtifactId.entrySet()) {
            List<MvnDependencyInfo> dependencies = entry.getValue();

            Map<String, List<MvnDependencyInfo>> groupByVersion = dependencies.stream().collect(Collectors.groupingBy(MvnDependencyInfo::getVersion));
            if (groupByVersion.entrySet().size() > 1) {
                log.error(MergeAppUtils.indentMessage(1, "**檢測結果** 第三方類庫版號不一致: " + entry.getKey()));

                groupByVersion.forEach((k,v) -> {
                    StringBuilder msg = new StringBuilder();
                    msg.append(MergeAppUtils.indentMessage(2, "版本="))
                            .append(k)
                            .append(" [來源應用]=");
                    v.forEach(info -> {
                        msg.append(" ").append(info.getSourceAppInfo().getUniqueId());
                    });

                    log.error(msg);
                });

                result = false;
            }
        }

        if (result) {
            log.info(MergeAppUtils.indentMessage(1, "**檢測結果** 所有的第三方類庫版本都相同"));
        }

        return result;
    }
}
