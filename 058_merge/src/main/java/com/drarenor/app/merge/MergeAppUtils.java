/*
 * Provides helpers shared by the phases. It derives the merged output path and formats step titles
 * from the context's counters and indent. It also builds arrow-shaped indent prefixes and deletes
 * the previous merge result.
 */
package com.drarenor.app.merge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MergeAppUtils {
    private static final Logger log = LogManager.getLogger(MergeAppUtils.class);


    public static final String FOLDER_NAME_MERGED_APP = "dap-merged-app";

    /**
     * For workspace "/ws" this yields the absolute path "/ws/dap-merged-app".
     */
    public static String getMergedAppPath(String workspace){
        return Paths.get(workspace, FOLDER_NAME_MERGED_APP).toFile().getAbsolutePath();
    }

    /**
     * Does not advance the step, since the caller's increaseStep does that. With step 3 the title
     * is "[03.<type>] - <title>" with no prefix, and the indent is then set to 1 for the lines
     * that follow.
     */
    public static String createStepTitleMessage(MergeAppContext context , String stepType , String stepTitle){
        context.setLogIndent(0);
        final String stepTitleFormat = "[%02d.%s] - %s";
        String title = indentMessage(context.getLogIndent(), String.format(stepTitleFormat, context.getStep(), stepType, stepTitle));
        context.setLogIndent(context.getLogIndent() + 1);
        return title;
    }

    /**
     * Increments the sub step before formatting, so the first sub-step title of a step reads
     * "[01.<type>]", at indent 1.
     */
    public static String createSubStepTitleMessage(MergeAppContext context , String subStepType , String subStepTitle){
        context.setLogIndent(1);
        context.increaseSubStep();
        final String stepTitleFormat = "[%02d.%s] - %s";
        String title = indentMessage(context.getLogIndent(), String.format(stepTitleFormat, context.getSubStep(), subStepType, subStepTitle));
        context.setLogIndent(context.getLogIndent() + 1);
        return title;
    }

    /**
     * Increments the sub-sub step before formatting and places the title at indent 2; the indent
     * is then 3 for the lines beneath it.
     */
    public static String createSubSubStepTitleMessage(MergeAppContext context , String subSubStepType , String subSubStepTitle){
        context.setLogIndent(2);
        context.increaseSubSubStep();
        final String stepTitleFormat = "[%02d.%s] - %s";
        String title = indentMessage(context.getLogIndent(), String.format(stepTitleFormat, context.getSubSubStep(), subSubStepType, subSubStepTitle));
        context.setLogIndent(context.getLogIndent() + 1);
        return title;
    }

    public static String indentMessage(MergeAppContext context, String message) {
        return indentMessage(context.getLogIndent(), message);
    }

    public static String indentMessage(int count, String message) {
        return String.format("%s%s",indent(count), message);
    }

    /**
     * Deletes the whole merged output directory recursively if present. Any IOException propagates
     * out of main and ends the run.
     */
    public static void cleanMergedApp(MergeAppContext context) throws IOException {

        log.info(createStepTitleMessage(context, "清理", "移除上次合併結果"));
        File mergedAppFile = new File(context.getMergedAppPath());
        if (mergedAppFile.exists()) {
            log.info(indentMessage(1, "刪除舊的合併結果路徑: " + context.getMergedAppPath()));
            FileUtils.deleteDirectory(mergedAppFile);
            log.info(indentMessage(1, "刪除成功"));
        } else {
            log.info(indentMessage(1, "不需要清理, 路徑: " + mergedAppFile.getAbsolutePath()));
        }
    }


    /**
     * Zero or a negative count gives an empty prefix. Otherwise each level except the last adds
     * three spaces and the last adds " --", followed by "> ". For example, 1 gives " --> " and 2
     * gives "    --> ".
     */
    public static String indent(int count){
        if(count <= 0){
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 1; i<= count;i++){
            if( i == count){
                s.append(" --");
            }else{
                s.append("   ");
            }
        }
        s.append("> ");
        return s.toString();
    }

}
