/*
 * Keeps a process-wide registry of suspended indicators, each holding lists of reasons per area,
 * and filters indicator lists against it. Callers register with suspend(id) and chain
 * addReason(area, reason). isSuspend and excludeSuspendIndicators then treat an indicator as
 * suspended for an area only once that area has at least one recorded reason. Every static lookup
 * matches indicator ids ignoring case, and the reasons map compares area keys ignoring case. All
 * static methods share one mutable list, so a removal is seen by every later lookup.
 */
package com.drarenor.app.cloud.resources.indicator.pojo;

import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SuspendedIndicator {

    /**
     * Every static method uses this list. An entry stays until removeSuspend drops it, and the
     * getter returns this same list rather than a copy.
     */
    public static List<SuspendedIndicator> suspendIndicatorList = new ArrayList<>();

    private String indicatorId;

    /**
     * Area keys are compared with compareToIgnoreCase, so "East" and "east" share one reason list.
     */
    private Map<String, List<String>> reasons = new LinkedTreeMap<>(String::compareToIgnoreCase, true);

    public SuspendedIndicator(final String indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorId() {
        return indicatorId;
    }

    public SuspendedIndicator addReason(final String area, final String reason) {

        // The first reason for an area creates its list, and later calls append to it, keeping
        // duplicates.
        List<String> areaReason = reasons.computeIfAbsent(area, key -> new ArrayList<>());
        areaReason.add(reason);
        return this;
    }

    public Map<String, List<String>> getReasons() {
        // Read-only view over the live map, so reasons added later still show through it.
        return Collections.unmodifiableMap(reasons);
    }

    public boolean isSuspend(final String area) {
        return reasons.containsKey(area);
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == null) { return false; }
        if (!(obj instanceof SuspendedIndicator)) { return false; }

        SuspendedIndicator comparedObject = (SuspendedIndicator) obj;
        return Objects.equals(this.getIndicatorId(), comparedObject.getIndicatorId());
    }

    /**
     * Scans from the end and removes only the first match found there, returning it, or returns
     * null when no id matches ignoring case.
     */
    public static SuspendedIndicator removeSuspend(final String indicatorId) {

        SuspendedIndicator suspendedIndicator = null;
        for (int i = suspendIndicatorList.size() - 1; i >= 0; i--) {
            if (suspendIndicatorList.get(i).getIndicatorId().equalsIgnoreCase(indicatorId)) {
                suspendedIndicator = suspendIndicatorList.get(i);
                suspendIndicatorList.remove(suspendedIndicator);
                break;
            }
        }
        return suspendedIndicator;
    }

    /**
     * Returns the existing entry for the id, matched ignoring case, or registers a new empty one;
     * an entry with no reasons suspends no area.
     */
    public static SuspendedIndicator suspend(final String indicatorId) {

        SuspendedIndicator suspendReason = suspendIndicatorList.stream()
                                                               .filter(s -> s.getIndicatorId()
                                                                             .equalsIgnoreCase(indicatorId))
                                                               .findFirst()
                                                               .orElse(null);
        if (suspendReason == null) {
            suspendReason = new SuspendedIndicator(indicatorId);
            suspendIndicatorList.add(suspendReason);
        }
        return suspendReason;
    }

    public static List<SuspendedIndicator> getSuspendIndicatorList() {

        return suspendIndicatorList;
    }

    /**
     * Builds a new list in input order, leaving out each indicator whose matching entry has a
     * reason for the area; indicators without an entry are kept.
     */
    public static List<UsageIndicator> excludeSuspendIndicators(final String area, final List<UsageIndicator> indicators) {

        List<UsageIndicator> normalIndicators = new ArrayList<>();
        for (UsageIndicator indicator : indicators) {
            SuspendedIndicator suspendedInfo = getSuspendIndicatorList().stream()
                                                                        .filter(s -> indicator.getId()
                                                                                              .equalsIgnoreCase(s.indicatorId))
                                                                        .findFirst()
                                                                        .orElse(null);
            if (suspendedInfo != null && suspendedInfo.getReasons().containsKey(area)) {
                continue;
            }
            normalIndicators.add(indicator);
        }
        return normalIndicators;
    }

    public static boolean isSuspend(final String area, final String indicatorId) {

        SuspendedIndicator suspendedIndicator = suspendIndicatorList.stream()
                                                                    .filter(s -> s.getIndicatorId()
                                                                                  .equalsIgnoreCase(indicatorId))
                                                                    .findFirst()
                                                                    .orElse(null);
        // Returns false when no entry matches the id; otherwise defers to the entry's
        // case-insensitive area check.
        if (suspendedIndicator == null) { return false; }
        return suspendedIndicator.isSuspend(area);
    }

}
