/*
 * In-memory registry that serves as both the loader and the register for indicators. register
 * appends to a list kept sorted by order. Lookups match an id or short code against the regular or
 * virtual list, and callers receive read-only views of the lists. Virtual indicators are added
 * separately and are neither sorted nor checked for duplicates.
 */
package com.drarenor.app.cloud.resources.indicator;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.core.Ordered;

public class UsageIndicatorInstanceLoader implements UsageIndicatorLoader,UsageIndicatorRegister{
    private List<BaseUsageIndicator> primaryList = new ArrayList<>();
    private List<UsageIndicator> indicators = new ArrayList<>();
    private List<UsageIndicator> virtuallyIndicators = new ArrayList<>();
    private IdComparator idComparator = new IdComparator();
    private OrderComparator orderComparator = new OrderComparator();
    /**
     * Duplicate ids throw DWRuntimeException. After each add the whole list is re-sorted by order,
     * and since List.sort is stable, indicators with equal order keep registration order.
     */
    @Override
    public void register(UsageIndicator indicator) {
        Objects.requireNonNull(indicator);
        UsageIndicator existedInstance = this.indicators.stream()
                .filter(i -> Objects.equals(i.getId(), indicator.getId()))
                .findAny().orElse(null);
        if (existedInstance != null) {
            throw new DWRuntimeException(String.format("Indicator id(%s) already exit!", indicator.getId()));
        }
        this.indicators.add(indicator);
        this.indicators.sort(orderComparator);
    }

    /**
     * Returns the first match by id or short code in the sorted sequence, so when two indicators
     * share short code "cpu" the one with the lower order wins; null when none matches.
     */
    @Override
    public UsageIndicator load(String id) {
        return this.indicators.stream()
                .filter(i -> Objects.equals(i.getId(), id) || Objects.equals(i.getShortCode(), id))
                .findFirst()
                .orElse(null);
    }

    /**
     * A read-only view, not a copy, so later registrations show up in it.
     */
    @Override
    public List<UsageIndicator> load() {
        return Collections.unmodifiableList(this.indicators);
    }

    @Override
    public UsageIndicator loadVirtually(String id) {
        return virtuallyIndicators.stream().filter(i -> Objects.equals(i.getId(), id) || Objects.equals(i.getShortCode(), id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps the given list itself, so addVirtually later writes into the caller's list.
     */
    public void setVirtuallyIndicators(List<UsageIndicator> virtuallyIndicators) {
        this.virtuallyIndicators = virtuallyIndicators;
    }

    public void addVirtually(UsageIndicator indicator) {
        virtuallyIndicators.add(indicator);
    }

    @Override
    public List<UsageIndicator> loadVirtually() {
        return Collections.unmodifiableList(virtuallyIndicators);
    }

    /**
     * 载入一级节点
     */
    @Override
    public BaseUsageIndicator loadPrimary(String id) {
        return primaryList.stream().filter(i -> Objects.equals(i.getId(), id))
                .findFirst()
                .orElse(null);

    }

    /**
     * 载入一级节点
     */
    @Override
    public List<BaseUsageIndicator> loadPrimary() {
        return Collections.unmodifiableList(this.primaryList);
    }

    /**
     * Ascending by getOrder; Integer.compare avoids the overflow that subtraction could cause.
     */
    public static class OrderComparator implements Comparator<Ordered> {
        @Override
        public int compare(Ordered o1, Ordered o2) {
            return Integer.compare(o1.getOrder(), o2.getOrder());
        }
    }
    public  static class IdComparator implements Comparator<BaseUsageIndicator> {
        @Override
        public int compare(BaseUsageIndicator o1, BaseUsageIndicator o2) {
            return o1.getId().compareTo(o2.getId());
        }
    }
}
