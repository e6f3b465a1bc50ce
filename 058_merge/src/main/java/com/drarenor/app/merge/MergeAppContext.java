/*
 * Carries the state shared by every phase of one run: the workspace, the target folder and merged
 * output paths, the development mode, and the source application map. It also holds module lists
 * that phases read and replace. The three-level step counters and the log indent are driven by the
 * MergeAppUtils title builders and by the increaseStep calls in the main flow, so titles are
 * numbered by step, sub step and sub-sub step.
 */
package com.drarenor.app.merge;

import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.pojo.AppModuleNameInfo;
import com.drarenor.app.merge.pojo.SourceAppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MergeAppContext {

    /**
     * The step starts at 1, while the lower levels start at 0 because they are incremented before
     * first use, so the first sub step shows as 01.
     */
    private int step = 1;
    private int subStep = 0;
    private int subSubStep = 0;


    //用於Log
    private int logIndent = 0;

    public int getLogIndent() {
        return logIndent;
    }

    public MergeAppContext setLogIndent(int logIndent) {
        this.logIndent = logIndent;
        return this;
    }

    private String workspace;
    private String targetAppFolderName;
    private String mergedAppPath;
    private Map<String, SourceAppInfo> appInfoMap;
    /**
     * Both lists start empty, so their getters return non-null lists unless a setter is given
     * null.
     */
    private List<AppModuleNameInfo> moduleInfoList = new ArrayList<>();
    private List<String> invalidModuleNames = new ArrayList<>();
    private DevModeEnum devMode;

    public String getWorkspace() {
        return workspace;
    }

    public String getTargetAppFolderName() {
        return targetAppFolderName;
    }

    public String getMergedAppPath() {
        return mergedAppPath;
    }

    /**
     * The second parameter receives the target application root directory argument from the
     * command line.
     */
    public MergeAppContext(String workspace, String targetAppFolderName, String mergedAppPath) {
        this.workspace = workspace;
        this.targetAppFolderName = targetAppFolderName;
        this.mergedAppPath = mergedAppPath;
    }

    public DevModeEnum getDevMode() {
        return devMode;
    }

    public void setDevMode(DevModeEnum devMode) {
        this.devMode = devMode;
    }

    public Map<String, SourceAppInfo> getAppInfoMap() {
        return appInfoMap;
    }

    public void setAppInfoMap(Map<String, SourceAppInfo> appInfoMap) {
        this.appInfoMap = appInfoMap;
    }

    public List<AppModuleNameInfo> getModuleInfoList() {
        return moduleInfoList;
    }

    public void setModuleInfoList(List<AppModuleNameInfo> moduleInfoList) {
        this.moduleInfoList = moduleInfoList;
    }

    public List<String> getInvalidModuleNames() {
        return invalidModuleNames;
    }

    public void setInvalidModuleNames(List<String> invalidModuleNames) {
        this.invalidModuleNames = invalidModuleNames;
    }

    public int getStep() {
        return step;
    }

    public int getSubStep() {
        return subStep;
    }

    public int getSubSubStep() {
        return subSubStep;
    }

    /**
     * Moving to a new step resets both lower counters; for example, step 2, sub step 3, sub-sub
     * step 1 becomes 3, 0, 0.
     */
    public void increaseStep(){
        step += 1;
        subStep = 0;
        subSubStep = 0;
    }

    public void increaseSubStep(){
        subStep += 1;
        subSubStep = 0;
    }

    public void increaseSubSubStep(){
        subSubStep += 1;
    }

    /**
     * Returns the first application flagged as target in the map's iteration order, or null when
     * none is flagged. setAppInfoMap must have been called first.
     */
    public SourceAppInfo getTargetAppInfo(){
        return appInfoMap.values().stream().filter(a->a.isTarget()).findFirst().orElse(null);
    }
}
