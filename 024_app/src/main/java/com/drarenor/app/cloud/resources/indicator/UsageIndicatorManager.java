/*
 * Thin facade over a UsageIndicatorLoader. It adds a regular-then-virtual lookup, optional merging
 * of both lists, and filtering by supported cloud and area.
 */
package com.drarenor.app.cloud.resources.indicator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UsageIndicatorManager {
    private UsageIndicatorLoader loader;
    public UsageIndicatorManager(UsageIndicatorLoader loader){
        this.loader = loader;
    }

    public UsageIndicator get(String id){
        return this.loader.load(id);
    }

    public UsageIndicator getVirtually(String id){
        return this.loader.loadVirtually(id);
    }

    /**
     * Returns the regular indicator when one exists, else the virtual one or null; on a hit the
     * loader is queried twice.
     */
    public UsageIndicator getIndicatorWhetherVirtually(String id){
        return ((this.loader.load(id)!=null)?this.loader.load(id):this.loader.loadVirtually(id));
    }

    public List<UsageIndicator> getAll(){
        return getAll(false);
    }

    /**
     * With virtual indicators the result is a new mutable list; without them the loader's own list
     * is returned.
     */
    public List<UsageIndicator> getAll(boolean containsVirtually){
        if(containsVirtually) {
            List<UsageIndicator> allIndicators = new ArrayList<>(this.loader.load());
            allIndicators.addAll(this.loader.loadVirtually());
            return allIndicators;
        }
        return this.loader.load();
    }
    /**
     * Cloud and area pass through ValidationUtils before the case-insensitive isSupported filter.
     */
    public List<UsageIndicator> getAll(String cloud, String area) {
        String finalCloud = ValidationUtils.getCloud(cloud);
        String finalArea = ValidationUtils.getArea(area);
        List<UsageIndicator> supportedList = this.loader.load().stream().filter(i->i.isSupported(finalCloud, finalArea)).collect(Collectors.toList());
        return supportedList;
    }
}
