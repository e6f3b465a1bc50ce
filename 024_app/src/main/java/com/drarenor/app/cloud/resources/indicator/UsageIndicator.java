/*
 * Abstract base for a usage indicator. It derives a short code from the id and keeps the cloud and
 * area pairs it supports; lookups match both parts ignoring case, and duplicate pairs are
 * rejected. It also carries the data source, usage calculator, sync configuration, alarm settings
 * and accumulated status lines, plus schedule times whose per-area overrides fall back to a
 * default. The hasCalculateJob, hasCollectJob and sync-job checks read these fields together to
 * tell whether a scheduled job applies. Implementing Spring's Ordered lets loaders sort indicators
 * by the order field.
 */
package com.drarenor.app.cloud.resources.indicator;

import com.drarenor.app.cloud.resources.configuration.SyncDataConfiguration;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculator;
import com.drarenor.app.cloud.resources.indicator.pojo.DataSourceInfo;
import com.drarenor.app.cloud.resources.indicator.sync.SyncDataInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.Ordered;

public abstract class UsageIndicator extends BaseUsageIndicator implements Ordered {
    /**
     * 中心
     */
    private String owner;
    /**
     * 父指标
     */
    private BaseUsageIndicator parent;
    /**
     * 状态信息，多条以换行分隔
     */
    private String status;
    /**
     * 指标的简码
     */
    private String shortCode;

    /**
     * Set only by the constructor; there is no setter.
     */
    private int type ;

    public BaseUsageIndicator getParent() {
        return parent;
    }

    public void setParent(BaseUsageIndicator parent) {
        this.parent = parent;
    }

    /**
     * Null when no parent has been set.
     */
    public String getParentId() {
        return (parent == null) ? null: parent.getId();
    }

    /**
     * 是否对外可见
     */
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getShortCode() {
        return shortCode;
    }

    public int getType() {
        return type;
    }

    /**
     * Uniqueness of cloud and area, ignoring case, is enforced only by addSupportArea, the one
     * method that adds to this list.
     */
    private List<IndicatorCloudAreaInfo> supportAreaInfoList = new ArrayList<>();

    /**
     * A null cloud or area throws NullPointerException in the IndicatorCloudAreaInfo constructor,
     * before the duplicate check runs.
     */
    public void addSupportArea(String cloud, String area) {
        addSupportArea(new IndicatorCloudAreaInfo(cloud,area));
    }

    public void clearSupportArea(){
        this.supportAreaInfoList.clear();
    }

    /**
     * Adding "A","x" after "a","X" throws IllegalArgumentException, since both parts compare
     * ignoring case.
     */
    public void addSupportArea(IndicatorCloudAreaInfo indicatorCloudAreaInfo) {
        if (this.supportAreaInfoList.stream().anyMatch(a -> a.getCloud().equalsIgnoreCase(indicatorCloudAreaInfo.getCloud()) && a.getArea().equalsIgnoreCase(indicatorCloudAreaInfo.getArea()))) {
            throw new IllegalArgumentException(String.format("cloud = %s, area = %s is exist!", indicatorCloudAreaInfo.getCloud(), indicatorCloudAreaInfo.getArea()));
        }
        this.supportAreaInfoList.add(indicatorCloudAreaInfo);
    }

    /**
     * Groups by the stored cloud string as is, so keys differ by case where lookups do not; each
     * call builds a new map.
     */
    public Map<String, Set<IndicatorCloudAreaInfo>> getSupportAreaMap() {
        Map<String, Set<IndicatorCloudAreaInfo>> supportAreaMap = this.supportAreaInfoList
                .stream()
                .collect(Collectors.groupingBy(IndicatorCloudAreaInfo::getCloud, Collectors.toSet()));

        return supportAreaMap;
    }
    /**
     * Returns the first pair matching both parts ignoring case, or null.
     */
    public IndicatorCloudAreaInfo getSupportAreaInfo(String cloud , String area){
        return this.supportAreaInfoList.stream()
                .filter(i -> i.getCloud().equalsIgnoreCase(cloud) && i.getArea().equalsIgnoreCase(area))
                .findFirst()
                .orElse(null);
    }

    /**
     * True if at least one pair was removed.
     */
    public boolean removeSupportArea(String cloud, String area) {
        return supportAreaInfoList.removeIf(info -> info.getCloud().equalsIgnoreCase(cloud) && info.getArea().equalsIgnoreCase(area));
    }

    /**
     * 用量单位
     */
    public String usageUnit = "n/a";

    /**
     * 数据来源
     */
    private DataSourceInfo dataSourceInfo;

    /**
     * 同步数据配置信息
     */
    private transient SyncDataConfiguration syncDataConfiguration;
    /**
     * 用量计算器
     */
    private UsageStatsCalculator usageStatsCalculator;

    public SyncDataConfiguration getSyncDataConfiguration() {
        return syncDataConfiguration;
    }

    public void setSyncDataConfiguration(SyncDataConfiguration syncDataConfiguration) {
        this.syncDataConfiguration = syncDataConfiguration;
    }

    /**
     * Finds the sync entry for one area and indicator. Entries are grouped by exact area, then the
     * first entry with an exactly equal indicator id is returned.
     */
    public SyncDataInfo getSyncDataInfo(String area,String indicatorId){
         // A missing configuration or entry list, an unknown area or no matching indicator id each
         // ends in a RuntimeException rather than null.
         if(this.syncDataConfiguration == null || this.syncDataConfiguration.getInfoList()==null) throw new RuntimeException("请先配置同步基础信息");
         Map<String, List<SyncDataInfo>> map = this.syncDataConfiguration.getInfoList()
                .stream()
                .collect(Collectors.groupingBy(SyncDataInfo::getArea));
        List<SyncDataInfo> list = map.get(area);
        if(list == null) throw new RuntimeException(String.format("无法获取【%s】区的配置信息",area));
        return list.stream()
                .filter(m->m.getIndicatorId().equals(indicatorId))
                .findFirst().orElseThrow(() -> new RuntimeException(String.format("无法获取【%s】区指标【%S】的配置信息",area,indicatorId)));
    }

    /**
     * 排序，相同会按加载的配置顺序进行执行
     */
    private int order = 0;

    //计算定时任务的配置时间
    @Deprecated
    private String defaultScheduleCalculateTime;
    @Deprecated
    private Map<String,String> areaScheduleCalculateTime = new HashMap<>();

    //定时收集数据
    @Deprecated
    private String defaultScheduleCollectTime;

    /**
     * Default clear time and detail retention days; the clear time is the fallback used by
     * getScheduleClearTime.
     */
    private String defaultScheduleClearTime;
    private Integer detailDataStorageDays;

    public String getDefaultScheduleClearTime() {
        return defaultScheduleClearTime;
    }

    public void setDefaultScheduleClearTime(String defaultScheduleClearTime) {
        this.defaultScheduleClearTime = defaultScheduleClearTime;
    }

    public Integer getDetailDataStorageDays() {
        return detailDataStorageDays;
    }

    public void setDetailDataStorageDays(Integer detailDataStorageDays) {
        this.detailDataStorageDays = detailDataStorageDays;
    }

    //清除过期数据定时
    private Map<String,String> areaScheduleClearTime = new HashMap<>();
    /**
     * Per-area override first, else the default; an area with no entry and no default yields null.
     */
    public String getScheduleClearTime(String area){
        String calculateTime = areaScheduleClearTime.get(area);
        return (calculateTime == null)?defaultScheduleClearTime:calculateTime;
    }

    public void setScheduleClearTime(String area, String time){
        areaScheduleClearTime.put(area,time);
    }

    @Deprecated
    private Map<String,String> areaScheduleCollectTime = new HashMap<>();

    /**
     * 告警设定，用量使用百分比的值，
     */
    private Integer alarmPercentage = null;
    private String alarmEmailRecipientsTo = null;

    //是否为虚拟指标
    private boolean virtually;

    //成本详情网址
    private String costDetailUrl;

    /**
     * The short code is the text before the first hyphen, so "cpu-usage-v2" gives "cpu", and an id
     * without a hyphen is used whole. The id must be non-null for contains.
     */
    public UsageIndicator(String id, String name ,int type) {
        super(id,name);
        this.type = type;
        if(!id.contains("-")) {
            this.shortCode = id;
        }else{
            this.shortCode = id.split("-")[0];
        }
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Case-insensitive on both parts, matching the rule addSupportArea uses for duplicates.
     */
    public boolean isSupported(String cloud, String area) {
        return supportAreaInfoList.stream().anyMatch(areaInfo -> areaInfo.getCloud().equalsIgnoreCase(cloud) && areaInfo.getArea().equalsIgnoreCase(area));
    }

    /**
     * The cloud argument must not be null, as equalsIgnoreCase is called on it; returned area
     * names keep their stored case.
     */
    public Set<String> getSupportedArea(String cloud) {
        return supportAreaInfoList.stream()
                .filter(areaInfo -> cloud.equalsIgnoreCase(areaInfo.getCloud()))
                .map(areaInfo -> areaInfo.getArea())
                .collect(Collectors.toSet());
    }

    /**
     * Like getSupportAreaMap, but keeps only the area names, grouped by the stored cloud string.
     */
    public Map<String, Set<String>> getAllSupportedArea() {
        return supportAreaInfoList.stream()
                .collect(Collectors.groupingBy(IndicatorCloudAreaInfo::getCloud
                        , Collectors.mapping(areaInfo -> areaInfo.getArea(), Collectors.toSet())));
    }

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public UsageStatsCalculator getUsageStatsCalculator() {
        return usageStatsCalculator;
    }

    public void setUsageStatsCalculator(UsageStatsCalculator usageStatsCalculator) {
        this.usageStatsCalculator = usageStatsCalculator;
    }

    public String getUsageUnit() {
        return usageUnit;
    }

    public void setUsageUnit(String usageUnit) {
        this.usageUnit = usageUnit;
    }

    /**
     * Read by the loader's OrderComparator; equal values keep registration order because the list
     * sort is stable.
     */
    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * 计划任务 计算时间
     */
    public String getDefaultScheduleCalculateTime() {
        return defaultScheduleCalculateTime;
    }

    public void setDefaultScheduleCalculateTime(String defaultScheduleCalculateTime) {
        this.defaultScheduleCalculateTime = defaultScheduleCalculateTime;
    }

    /**
     * The override is stored per exact area string; getScheduleCalculateTime falls back to the
     * default when none is set.
     */
    public void setScheduleCalculateTime(String area,String scheduleCalculateTime){
         areaScheduleCalculateTime.put(area,scheduleCalculateTime);
    }

    /**
     * With default "0,30,00" and an override only for area "x", area "x" gets its own time and
     * every other area gets "0,30,00".
     */
    public String getScheduleCalculateTime(String area){
        String calculateTime = areaScheduleCalculateTime.get(area);
        return (calculateTime == null)?defaultScheduleCalculateTime:calculateTime;
    }

    public void setDefaultScheduleCollectTime(String defaultScheduleCollectTime) {
        this.defaultScheduleCollectTime = defaultScheduleCollectTime;
    }

    public void setScheduleCollectTime(String area,String scheduleCollectTime){
        areaScheduleCollectTime.put(area,scheduleCollectTime);
    }
    public String getDefaultScheduleCollectTime() {
        return defaultScheduleCollectTime;
    }

    /**
     * Same override-then-default pattern as the calculate time, keyed by exact area.
     */
    public String getScheduleCollectTime(String area){
        String collectTime = areaScheduleCollectTime.get(area);
        return (collectTime == null)?defaultScheduleCollectTime:collectTime;
    }

    /**
     * Depends only on the default time; per-area overrides alone do not count as a job.
     */
    public boolean hasCalculateJob(){
        return this.defaultScheduleCalculateTime != null;
    }

    /**
     * 是否存在收集作業
     */
    public boolean hasCollectJob(String area){
        // The default collect time, data source, collection info and a details query URL for this
        // area must all be present; the first missing one returns false.
        if(this.defaultScheduleCollectTime==null) return false;
        if(this.dataSourceInfo == null) return false;
        if(this.dataSourceInfo.getCollectionInfo()==null) return false;
        return this.dataSourceInfo.getCollectionInfo().getDetailsQueryUrl(area) != null;
    }

    /**
     * Same chain as hasCollectJob, but true when the collection info holds at least one details
     * query URL for any area.
     */
    public boolean hasAnyCollectJob(){
        if(this.defaultScheduleCollectTime==null) return false;
        if(this.dataSourceInfo == null) return false;
        if(this.dataSourceInfo.getCollectionInfo()==null) return false;
        return this.dataSourceInfo.getCollectionInfo().getAllDetailsQueryUrl().size()>0;
    }

    /**
     * True when any sync entry names this indicator's id, ignoring case and regardless of area.
     */
    public boolean hasAnySyncDataJob() {
        if (this.syncDataConfiguration == null) return false;
        return this.syncDataConfiguration.getInfoList().stream().anyMatch(c -> this.getId().equalsIgnoreCase(c.getIndicatorId()));
    }

    /**
     * Also requires the entry's area to equal the given area ignoring case; here both comparisons
     * ignore case, unlike in getSyncDataInfo.
     */
    public boolean hasSyncDataJob(String area) {
        if (this.syncDataConfiguration == null) return false;
            return this.syncDataConfiguration.getInfoList().stream()
                    .anyMatch(c -> this.getId().equalsIgnoreCase(c.getIndicatorId()) &&
                            area.equalsIgnoreCase(c.getArea()));
    }

    public String getStatus() {
        return status;
    }

    /**
     * Appends lines, so adding "a" then "b" gives "a", a line separator, then "b". Null or empty
     * input is ignored, so no blank line is added.
     */
    public void addStatus(String info){
        if(info==null || info.isEmpty()) return;
        if(status != null) status = status + System.lineSeparator();
        status = (status == null) ? info : status + info;
    }

    public boolean isVirtually() {
        return virtually;
    }

    public void setVirtually(boolean virtually) {
        this.virtually = virtually;
    }

    public Integer getAlarmPercentage() {
        return alarmPercentage;
    }

    public void setAlarmPercentage(Integer alarmPercentage) {
        this.alarmPercentage = alarmPercentage;
    }

    public String getAlarmEmailRecipientsTo() {
        return alarmEmailRecipientsTo;
    }

    public void setAlarmEmailRecipientsTo(String alarmEmailRecipientsTo) {
        this.alarmEmailRecipientsTo = alarmEmailRecipientsTo;
    }

    /**
     * Splits on semicolons without trimming, so "x; y" gives "x" and " y". The list from
     * Arrays.asList is fixed-size, and null or blank input gives an empty list.
     */
    public List<String> getAlarmEmailRecipientsToList() {
        if(this.alarmEmailRecipientsTo ==null || this.alarmEmailRecipientsTo.trim().length()==0) {
            return Collections.emptyList();
        }
        return Arrays.asList(alarmEmailRecipientsTo.split(";"));
    }

    public String getCostDetailUrl() {
        return costDetailUrl;
    }

    public void setCostDetailUrl(String costDetailUrl) {
        this.costDetailUrl = costDetailUrl;
    }
}
