/*
 * Defines usage unit names and builds a static registry of unit families, each held as a list.
 * Within a list, each unit links to the next larger unit through parent, and to the factor that
 * converts to it through multiplier. The byte family climbs by 1024 at each step and the time
 * family by 60, 60 and 24; the other families hold one unit each. Instances can only be created
 * inside this class, in the static block.
 */
package com.drarenor.app.cloud.resources.indicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 單位資訊
 * 除以倍率會往上一層的單位
 */
public class UsageUnit {
    /*
        所有可用的單位
     */
    public static final String UNIT_TIME = "time";
    public static final String UNIT_BYTE = "byte";
    public static final String UNIT_KILOBYTE = "kilobyte";
    public static final String UNIT_MEGABYTE = "megabyte";
    public static final String UNIT_GIGABYTE = "gigabyte";
    public static final String UNIT_SECOND = "second";
    public static final String UNIT_MINUTE = "minute";
    public static final String UNIT_HOUR = "hour";
    public static final String UNIT_DAY = "day";
    public static final String UNIT_CUSECOND = "CUsecond";
    public static final String UNIT_CUMINUTE = "CUminute";
    public static final String UNIT_CUHOUR = "CUhour";
    public static final String UNIT_CUDAY = "CUday";
    public static final String UNIT_USER = "user";
    public static final String UNIT_UNKNOWN = "n/a";

    /**
     * Keyed by family; each list runs from the smallest unit to the largest, in the order the
     * static block adds them.
     */
    private static Map<String,List<UsageUnit>> unitMap = new HashMap<>();
    static{
        // A family with a single unit, so that unit has no parent and its multiplier stays 0.
        List<UsageUnit> unitList = unitMap.computeIfAbsent("key1",key -> new ArrayList<>());
        unitList.add(new UsageUnit(UNIT_TIME));

        unitList = unitMap.computeIfAbsent("key2",key -> new ArrayList<>());
        UsageUnit byteUnit = new UsageUnit(UNIT_BYTE);
        unitList.add(byteUnit);
        // The multiplier is stored on the smaller unit: byte gets multiplier 1024 and parent
        // kilobyte, so 2048 bytes / 1024 = 2 kilobytes.
        UsageUnit kilobyteUnit = byteUnit.createParent(UNIT_KILOBYTE,1024);
        unitList.add(kilobyteUnit);
        UsageUnit megabyteUnit = kilobyteUnit.createParent(UNIT_MEGABYTE,1024);
        unitList.add(megabyteUnit);
        UsageUnit gigabyteUnit = megabyteUnit.createParent(UNIT_GIGABYTE,1024);
        unitList.add(gigabyteUnit);

        unitList = unitMap.computeIfAbsent("key3",key -> new ArrayList<>());
        UsageUnit secondUnit = new UsageUnit(UNIT_SECOND);
        unitList.add(secondUnit);
        UsageUnit minuteUnit = secondUnit.createParent(UNIT_MINUTE,60);
        unitList.add(minuteUnit);
        UsageUnit hourUnit = minuteUnit.createParent(UNIT_HOUR,60);
        unitList.add(hourUnit);
        // Example: 86400 seconds / 60 = 1440 minutes, / 60 = 24 hours, / 24 = 1 day; day is the
        // top of this chain and has no parent.
        UsageUnit dayUnit = hourUnit.createParent(UNIT_DAY,24);
        unitList.add(dayUnit);

        unitList = unitMap.computeIfAbsent("key4",key -> new ArrayList<>());
        unitList.add(new UsageUnit(UNIT_USER));
    }


    /**
     * Only the map is wrapped; the lists and UsageUnit objects inside it are the same instances,
     * and they still expose setters.
     */
    public static Map<String,List<UsageUnit>> getUnitMap(){
        return Collections.unmodifiableMap(unitMap);
    }

    /*
        單位名稱
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /*
        上層單位關係
     */
    private UsageUnit parent;
    /**
     * The number of this unit that make one parent unit; 0 for a unit with no parent.
     */
    private int multiplier;

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public UsageUnit getParent() {
        return parent;
    }

    public void setParent(UsageUnit parent) {
        this.parent = parent;
    }

    private UsageUnit(String name){
        this.name = name;
    }

    /**
     * Links this unit to a new, larger unit and returns it, so calls can be chained upward; a
     * second call on the same unit throws, which keeps each unit to one parent.
     */
    private UsageUnit createParent(String name, int multiplier){
        if( this.parent != null )
            throw new RuntimeException("parent is already exist!");
        UsageUnit parent = new UsageUnit(name);
        this.parent = parent;
        this.multiplier = multiplier;
        return parent;
    }
}
