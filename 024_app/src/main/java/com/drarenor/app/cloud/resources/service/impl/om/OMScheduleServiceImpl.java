/*
 * Serves platform operations requests over schedule execution records. It lists rows of the
 * dw_schedule_record table with filters and paging, adds type, area, indicator, owner and status
 * names to each row, and re-runs a recorded execution. Both entry points first check user
 * authority, then pass the request to the cross-cloud service when CrossCloudQueryUtils.convert
 * returns parameters, and only otherwise query the local table. Enrichment relies on schedule ids
 * shaped as "sch-<type>-<area>-<indicator>", which parseFromScheduleId splits using the maps built
 * from getTypeList, getAreaNameMap and getExecuteStatusNameMap.
 */
package com.drarenor.app.cloud.resources.service.impl.om;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.dao.DWPaginationListMapServiceResult;
import com.drarenor.app.cloud.resources.indicator.UsageIndicator;
import com.drarenor.app.cloud.resources.indicator.UsageIndicatorManager;
import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.impl.CrossCloudQueryUtils;
import com.drarenor.app.cloud.resources.service.om.IOMScheduleCrossCloudService;
import com.drarenor.app.cloud.resources.service.om.IOMScheduleService;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordCrossCloudRerunParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableCrossCloudQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordPageableQueryParams;
import com.drarenor.app.cloud.resources.service.pojo.ScheduleRecordRerunParams;
import com.drarenor.app.cloud.resources.service.utils.I18nUtils;
import com.drarenor.app.cloud.resources.service.utils.UsageDataUtils;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.local.DWLocalHeaderRepository;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWPaginationQueryResult;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.app.service.DWServiceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 平台运维 - Schedule
 */
@Service("OMScheduleServiceImpl")
public class OMScheduleServiceImpl implements IOMScheduleService {

    /**
     * Key put into the stored schedule parameters on re-run; its value is the Date parsed from the
     * original execute id.
     */
    public static final String SCHEDULE_PARAM_KEY_RE_RUN_TIME = "reRunTime";
    /**
     * Key put into the stored schedule parameters on re-run; its value is the original execute id
     * string.
     */
    public static final String SCHEDULE_PARAM_KEY_RE_EXECUTE_ID = "reExecuteId";

    @Autowired
    private DWDao dao;

    @Autowired
    private ISVInfoProvider isvInfoProvider;

    /**
     * Injected lazily, so Spring resolves it only on first use; both entry points delegate to it
     * whenever convert returns non-null parameters, and the local query is then skipped.
     */
    @Lazy
    @Autowired
    private IOMScheduleCrossCloudService crossCloudService;

    /**
     * Looks up indicators by id and lists them all; a lookup that finds nothing returns null,
     * which the callers below check for.
     */
    @Autowired
    private UsageIndicatorManager indicatorManager;

    /**
     * Key under which getTypeList and getExecuteStatusList store the id of each entry.
     */
    private static final String INFO_ID = "id";

    /**
     * Key under which getTypeList and getExecuteStatusList store the localized name of each entry.
     */
    private static final String INFO_NAME = "name";

    /**
     * Builds one paged query from the optional filters, runs it with tenant filtering off, then
     * writes display fields into each returned row before wrapping the page. A filter that is null
     * or empty adds no condition, except that type and area always go into one LIKE pattern on
     * schedule_id.
     */
    @Override
    public DWPaginationListMapServiceResult getRecordList(ScheduleRecordPageableQueryParams params) throws Exception {

        // check authority
        AuthorizationUtils.checkDrarenorUserAuthority();

        // handle cross cloud
        ScheduleRecordPageableCrossCloudQueryParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);

        // not handle by current cloud
        if (crossCloudQueryParams != null) {
            return this.crossCloudService.getRecordList(crossCloudQueryParams);
        }

        // current cloud
        DWPagableQueryInfo queryInfo = new DWPagableQueryInfo("dw_schedule_record");
        // Page size and number are passed through unchecked; the DAO applies them to the query.
        queryInfo.setPageSize(params.getPageSize());
        queryInfo.setPageNumber(params.getPageNumber());
        queryInfo.addSelectField("execute_id",
                "schedule_id",
                "execute_status",
                "message",
                "message_detail",
                "start_time",
                "end_time",
                "schedule_param",
                "is_misfire",
                "rerun_execute_id",
                "rerun_execute_status");

        // Sorts descending by execute id; ids start with a yyyyMMdd-HHmmss timestamp (postRerun
        // parses them that way), so the newest runs come first.
        queryInfo.addOrderBy("execute_id", false);

        // build condition

        if (params.getExecuteId() != null && !params.getExecuteId().isEmpty()) {
            queryInfo.addEqualInfo("execute_id", params.getExecuteId());
        }

        boolean hasAreaTypeCondition = false;
        // "%" is the SQL LIKE wildcard, so a missing type or area matches any value in that
        // position of the schedule id.
        String typeValue = "%";
        if (params.getType() != null && !params.getType().isEmpty()) {
            typeValue = params.getType();
        }

        String areaValue = "%";
        if (params.getArea() != null && !params.getArea().isEmpty()) {
            areaValue = params.getArea();
        }

        // search by type + area condition
        String typeAreaConditionLikeValue = String.format("sch-%s-%s-", typeValue, areaValue);
        // With type "coll" and no area the pattern becomes "sch-coll-%-%", matching ids such as
        // "sch-coll-prod-ind1".
        typeAreaConditionLikeValue += "%";
        queryInfo.addFieldInfo("schedule_id", DWQueryValueOperator.Like, typeAreaConditionLikeValue);

        if (params.getExecuteStatus() != null && !params.getExecuteStatus().isEmpty()) {
            queryInfo.addEqualInfo("execute_status", params.getExecuteStatus());
        }

        // This pattern matches the execute id prefix; its fixed-width digits sort as strings in
        // time order, so string comparison on execute_id acts as a time range.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        if (params.getStartTimeBegin() != null) {
            queryInfo.addFieldInfo("execute_id",
                    DWQueryValueOperator.GreaterThanOrEqualTo,
                    sdf.format(params.getStartTimeBegin()));
        }

        // use execute id to match schedule time
        if (params.getStartTimeEnd() != null) {
            // A copy of the end time is moved forward one second so the caller's Date is left
            // unchanged.
            Calendar startTimeEndCalendar = Calendar.getInstance();
            startTimeEndCalendar.setTime(params.getStartTimeEnd());

            // execute id accuracy is seconds, so need cover
            startTimeEndCalendar.add(Calendar.SECOND, 1);

            // An end time of 10:15:30 gives a bound of 10:15:31. An id made at 10:15:30 and
            // followed by more text sorts above "...-101530", so it would be excluded without the
            // extra second.
            queryInfo.addFieldInfo("execute_id",
                    DWQueryValueOperator.LessThanOrEqualTo,
                    sdf.format(startTimeEndCalendar.getTime()));
        }

        // A null list means no indicator filter. An empty list means the filters match no
        // indicator, so no row may be returned.
        List<UsageIndicator> indicatorList = null;
        if (params.getIndicatorId() != null && !params.getIndicatorId().isEmpty()) {
            indicatorList = new ArrayList<>();
            // An unknown indicator id leaves the list empty, so the query returns no rows rather
            // than ignoring the filter.
            UsageIndicator indicator = this.indicatorManager.get(params.getIndicatorId());
            if (indicator != null) {
                indicatorList.add(indicator);
            }
        }

        // get list by owner & search by indicator id
        if (params.getOwner() != null && !params.getOwner().isEmpty()) {
            if (indicatorList == null) {
                // An owner given without an indicator id starts from every indicator and narrows
                // it to that owner's.
                indicatorList = this.indicatorManager.getAll();
            }

            // Matches the owner case-insensitively; an indicator id whose indicator has another
            // owner empties the list.
            indicatorList = indicatorList.stream().filter((i) -> params.getOwner().equalsIgnoreCase(i.getOwner())).collect(Collectors.toList());
        }
        // search by indicator id & owner
        if (indicatorList != null) {
            // "%%" formats to a single "%", so indicator "abc" gives "%-abc", matching execute ids
            // that end in "-abc".
            String indicatorConditionLikeValue = "%%-%s";
            if (indicatorList.size() == 0) {
                // make condition always fail
                queryInfo.addFieldInfo("1", DWQueryValueOperator.NotEquals, 1);
            } else {
                // The per-indicator LIKE conditions are OR-joined so that matching any one
                // indicator passes, then added as one nested group to the main condition.
                DWQueryCondition condition = new DWQueryCondition();
                condition.ORJoin();
                indicatorList.stream().forEach(i -> {
                    condition.addFieldInfo("execute_id",
                            DWQueryValueOperator.Like,
                            String.format(indicatorConditionLikeValue, i.getId()));
                });

                // The list is non-empty on this path, so the group always has at least one entry
                // here; the check keeps an empty group from being added.
                if (condition.size() > 0) {
                    queryInfo.getCondition().addCondition(condition);
                }
            }

        }

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // Tenant filtering is turned off so that records of every tenant are returned to this
        // operations query.
        option.setTenantEnabled(false);

        DWPaginationQueryResult paginationQueryResult = this.dao.selectWithPage(queryInfo, option);

        // get type name
        // parse area
        // get indicator name

        DWDataRowCollection rowCollection = paginationQueryResult
                .getDataSet()
                .getTables()
                .getPrimaryTable()
                .getRows();

        // The lookup maps are built once before the loop, not once per row;
        // getTypeIdAndScheduleIdPrefixMap and getTypeList both rebuild the same fixed type list.
        Map<String, String> typeIdAndScheduleIdPrefixMap = this.getTypeIdAndScheduleIdPrefixMap();
        List<Map<String, Object>> typeList = this.getTypeList().getData();
        Map<String, String> areaNameMap = this.getAreaNameMap();
        Map<String, String> executeStatusNameMap = this.getExecuteStatusNameMap();

        for (DWDataRow row : rowCollection) {

            // A null result means the schedule id starts with no known "sch-<type>-" prefix.
            ScheduleIdInfo scheduleIdInfo = this.parseFromScheduleId((String) row.get("schedule_id"),
                    typeIdAndScheduleIdPrefixMap,
                    typeList,
                    areaNameMap,
                    executeStatusNameMap);

            // may not from schedule module
            if (scheduleIdInfo == null) {
                // Such rows are still returned, just without any of the added display fields.
                continue;
            }

            row.set("type", scheduleIdInfo.getType());
            row.set("typeName", scheduleIdInfo.getTypeName());

            // Cloud is always the current one, because requests for other clouds returned earlier
            // through the cross-cloud service.
            row.set("cloud", UsageDataUtils.getCurrentCloud());
            row.set("cloudName", I18nUtils.getCloudI18nName(UsageDataUtils.getCurrentCloud()));

            row.set("area", scheduleIdInfo.getArea());
            row.set("areaName", scheduleIdInfo.getAreaName());

            // The indicator id is null when no area was parsed; an indicator that cannot be found
            // yields "<NONE>" for its name, owner and owner name.
            UsageIndicator indicator = this.indicatorManager.get(scheduleIdInfo.getIndicatorId());
            String indicatorName = indicator == null ? "<NONE>" : indicator.getName();
            row.set("indicatorId", scheduleIdInfo.getIndicatorId());
            row.set("indicatorName", indicatorName);
            row.set("owner", indicator == null ? "<NONE>" : indicator.getOwner());
            // Owner name comes from the tenant info of the indicator's owner, fetched once per
            // row.
            row.set(
                    "ownerName",
                    indicator == null ? "<NONE>" : this.isvInfoProvider.getTenantInfo(indicator.getOwner()).getName());

            Map.Entry<String, String> matchedExecuteStatusNameMap = executeStatusNameMap
                    .entrySet()
                    .stream()
                    .filter(item -> item.getKey().equalsIgnoreCase((String) row.get("execute_status")))
                    .findFirst()
                    .orElse(null);

            // A plain map lookup that is case-sensitive on the status id; a status that is missing
            // or differs in case yields a null name.
            row.set("executeStatsName", executeStatusNameMap.get(row.get("execute_status")));
            // Rows never re-run have no rerun status, so this name is null for them.
            row.set("reRunExecuteStatsName", executeStatusNameMap.get(row.get("rerun_execute_status")));
        }

        // The page result wraps the same row objects that were changed above, so the added fields
        // appear in the response.
        return new DWPaginationListMapServiceResult(paginationQueryResult);
    }

    /**
     * Splits a schedule id into type, area and indicator. For "sch-coll-prod-ind1", prefix
     * "sch-coll-" gives type "coll", the rest "prod-ind1" gives area "prod", and "-ind1" gives
     * indicator "ind1". With no matching prefix the result is null; with no matching area, area is
     * "" and areaName "<NONE>", and indicatorId stays null.
     */
    public ScheduleIdInfo parseFromScheduleId(String scheduleId,
                                              Map<String, String> typeIdAndScheduleIdPrefixMap,
                                              List<Map<String, Object>> typeList,
                                              Map<String, String> areaNameMap,
                                              Map<String, String> executeStatusNameMap) {


        // The prefix match ignores case. Every key ends in "-" and no type id contains "-", so at
        // most one key can match and the map's iteration order does not matter.
        Map.Entry<String, String> matchedTypeKeySet = typeIdAndScheduleIdPrefixMap
                .entrySet()
                .stream()
                .filter(item -> scheduleId.toLowerCase().startsWith(item.getKey().toLowerCase()))
                .findFirst()
                .orElse(null);

        if (matchedTypeKeySet == null) {
            return null;
        }

        ScheduleIdInfo scheduleIdInfo = new ScheduleIdInfo();
        scheduleIdInfo.setScheduleId(scheduleId);

        scheduleIdInfo.setType(matchedTypeKeySet.getValue());
        // Falls back to the type id itself when the type list has no entry with that id.
        scheduleIdInfo.setTypeName(typeList
                .stream()
                .filter(t -> t.get(INFO_ID).equals(scheduleIdInfo.getType()))
                .map(t -> (String) t.get(INFO_NAME))
                .findFirst()
                .orElse(matchedTypeKeySet.getValue()));


        // Cutting by the key's length is correct even for a case-insensitive match, because the
        // matched prefix has the same length as the key.
        String scheduleIdWithoutTypePrefix = scheduleId.substring(matchedTypeKeySet.getKey().length());

        // get area
        String[] idParts = scheduleIdWithoutTypePrefix.split("-");
        // split drops trailing empty strings, so a remainder of just "-" (from "sch-coll--") gives
        // an empty array and the result keeps area and areaName null.
        if (idParts.length == 0) {
            return scheduleIdInfo;
        }
        // Only the first dash-separated part is compared with the known areas, ignoring case.
        Map.Entry<String, String> matchedArea = areaNameMap
                .entrySet()
                .stream()
                .filter(item -> item.getKey().equalsIgnoreCase(idParts[0]))
                .findFirst()
                .orElse(null);

        String scheduleIdPart = scheduleIdWithoutTypePrefix;
        if (matchedArea == null) {
            scheduleIdInfo.setArea("");
            scheduleIdInfo.setAreaName("<NONE>");
        } else {

            // The area matched the whole first part, so what remains is either empty or starts
            // with "-". For "prod" alone it is empty and indicatorId stays null.
            scheduleIdPart = scheduleIdWithoutTypePrefix.substring(matchedArea.getKey().length());
            if (scheduleIdPart.startsWith("-")) {
                // Everything after the dash becomes the indicator id, further dashes included:
                // "prod-a-b" gives "a-b".
                scheduleIdInfo.setIndicatorId(scheduleIdPart.substring(1));
            }

            scheduleIdInfo.setArea(matchedArea.getKey());
            scheduleIdInfo.setAreaName(matchedArea.getValue());
        }

        return scheduleIdInfo;
    }

    /**
     * Maps each prefix "sch-<id>-" to its type id; toMap would throw on a duplicate key, and the
     * fixed type ids are distinct.
     */
    public Map<String, String> getTypeIdAndScheduleIdPrefixMap() throws Exception {
        return this.getTypeList().getData().stream().collect(Collectors.toMap(
                typeInfo -> String.format("sch-%s-", typeInfo.get("id")),
                typeInfo -> (String) typeInfo.get("id")));
    }

    /**
     * The three area codes are fixed; each maps to its localized name.
     */
    public Map<String, String> getAreaNameMap() {
        return Arrays.asList("paas", "test", "prod")
                .stream()
                .collect(Collectors.toMap(area -> area, I18nUtils::getAreaI18nName));
    }

    /**
     * Maps each execute status id to its localized name; the status ids are distinct, so toMap
     * does not meet a duplicate key.
     */
    public Map<String, String> getExecuteStatusNameMap() throws Exception {
        return this.getExecuteStatusList()
                .getData()
                .stream()
                .collect(Collectors.toMap(statusInfo -> (String) statusInfo.get(INFO_ID), statusInfo -> (String) statusInfo.get(INFO_NAME)));
    }

    /**
     * get schedule type list
     *
     * @return list
     * @throws Exception e
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getTypeList() throws Exception {
        // One entry per fixed type id, in array order, each holding INFO_ID and INFO_NAME.
        List<Map<String, String>> typeList = new ArrayList<>();

        String[] typeArray = new String[]{"cal", "coll", "sync", "chkua", "clear", "addpt", "delpt"};
        for (String id : typeArray) {
            Map<String, String> typeMap = new LinkedHashMap<>();
            typeMap.put(INFO_ID, id);
            typeMap.put(INFO_NAME, getTypeName(id));
            typeList.add(typeMap);
        }

        DWBaseServiceResult<Boolean, List<Map<String, Object>>> result = new DWBaseServiceResult(typeList);
        return result;
    }

    /**
     * Reads the message "<id>ScheduleTypeName", for example "syncScheduleTypeName". This
     * getMessage form has no default, so a missing key throws NoSuchMessageException.
     */
    public String getTypeName(String id) {
        return this.messageSource.getMessage(String.format("%sScheduleTypeName", id), null, null);
    }

    @Autowired
    private MessageSource messageSource;

    /**
     * Execute status ids, kept in this order by getExecuteStatusList; its name is shared with a
     * local in getTypeList but refers to this field only.
     */
    private String[] typeArray = new String[]{"completed", "running", "error", "interrupt", "skipped"};

    /**
     * get schedule execute status list
     *
     * @return list
     * @throws Exception e
     */
    @Override
    public DWBaseServiceResult<Boolean, List<Map<String, Object>>> getExecuteStatusList() throws Exception {
        // Each status name is read from the message "<id>ScheduleExecuteStatusName", so every id
        // needs a message entry.
        List<Map<String, String>> typeList = new ArrayList<>();
        for (String id : this.typeArray) {
            Map<String, String> typeMap = new LinkedHashMap<>();
            typeMap.put(INFO_ID, id);
            typeMap.put(INFO_NAME, this.messageSource.getMessage(String.format("%sScheduleExecuteStatusName", id), null, null));
            typeList.add(typeMap);
        }

        DWBaseServiceResult<Boolean, List<Map<String, Object>>> result = new DWBaseServiceResult(typeList);
        return result;
    }

    /**
     * rerun a schedule
     *
     * @param params params
     * @return schedule info and re-run result
     * @throws Exception e
     */
    @Override
    public DWBaseServiceResult<Boolean, Map<String, Object>> postRerun(ScheduleRecordRerunParams params) throws Exception {
        // check authority
        AuthorizationUtils.checkDrarenorUserAuthority();

        // Returns the cross-cloud result unchanged when the record belongs to another cloud.
        ScheduleRecordCrossCloudRerunParams crossCloudQueryParams = CrossCloudQueryUtils.convert(params);

        // not handle by current cloud
        if (crossCloudQueryParams != null) {
            return this.crossCloudService.postRerun(crossCloudQueryParams);
        }

        // Only the columns the re-run needs are read.
        DWQueryInfo queryInfo = new DWQueryInfo("dw_schedule_record");
        queryInfo.addSelectField("schedule_id",
                "execute_id",
                "job_name",
                "schedule_param");
        // The execute id is passed as given; a missing record is reported below, not thrown.
        queryInfo.addEqualInfo("execute_id", params.getExecuteId());

        // As in getRecordList, tenant filtering is off so any tenant's record can be re-run.
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        DWDataRow row = this.dao.selectOne(queryInfo, option);

        // map for client result
        DWBaseServiceResult<Boolean, Map<String, Object>> result = new DWBaseServiceResult<>();

        // using old schedule params to re-run
        if (row == null) {
            // Failure with no data: there is no schedule info to return.
            result.setSuccess(false);
            result.setMessage(String.format("Execute id(%s) is not exist!", params.getExecuteId()));
        } else {
            String jobName = (String) row.get("job_name");

            Map<String, Object> data = new LinkedHashMap<>();
            // The stored row goes back to the client on every path that follows, success or
            // failure.
            data.put("schedule info", row.getData());


            // The current service group name selects which local headers are searched and is
            // passed on as module_name.
            String groupName = DWServiceContext.getContext().getGroupName();

            DWLocalHeaderRepository localHeaderRepository = SpringContextUtils.getContext().getBean(DWLocalHeaderRepository.class);
            // Looks for the header whose service name equals the recorded job name exactly; the
            // first match wins.
            DWHeader jobMappingHeader = localHeaderRepository
                    .getHeaders(groupName)
                    .stream()
                    .filter(h -> h.getServiceName().equals(jobName))
                    .findFirst()
                    .orElse(null);

            // A job that is no longer registered in this group cannot be run again.
            if (jobMappingHeader == null) {
                result.setSuccess(false);
                result.setMessage(String.format("Job Name(%s) is not exist!", jobName));
            } else if (DWJob.class.isAssignableFrom(jobMappingHeader.getServiceType())) {

                // The stored JSON parameters are parsed into a map so the re-run keys can be added
                // beside the original ones.
                String scheduleParams = (String) row.get("schedule_param");
                Map<String, Object> scheduleParamsValue = DWGsonProvider.getGson().fromJson(scheduleParams, Map.class);
                // Parses the timestamp at the start of the execute id; a value that does not start
                // with that pattern throws ParseException out of this method.
                Date reRunTime = new SimpleDateFormat("yyyyMMdd-HHmmss").parse((String)row.get("execute_id"));
                scheduleParamsValue.put(SCHEDULE_PARAM_KEY_RE_RUN_TIME, reRunTime);
                scheduleParamsValue.put(SCHEDULE_PARAM_KEY_RE_EXECUTE_ID, row.get("execute_id"));

                // These four entries form the paramMap that executeJob receives.
                Map<String, Object> executeJobParams = new HashMap<>();
                executeJobParams.put("schedule_id", row.get("schedule_id"));
                executeJobParams.put("job_name", jobName);
                executeJobParams.put("module_name", groupName);
                executeJobParams.put("schedule_param", scheduleParamsValue);


                DWDefaultParameters parameters = new DWDefaultParameters();
                parameters.put("paramMap", executeJobParams);
                // Calls executeJob of IScheduleService in DWSys synchronously with the caller's
                // profile; an exception from it leaves this method with no result.
                Object reRunResult = DWContainerContext
                        .getInstance()
                        .invoke("DWSys",
                                "IScheduleService",
                                "executeJob",
                                parameters,
                                DWServiceContext.getContext().getProfile());

                // Success means only that the call returned; its result is passed to the client as
                // is.
                result.setSuccess(true);
                data.put("re-run time", reRunTime);
                data.put("re-run result", reRunResult);
            } else {
                // The header exists, but its service type does not extend DWJob, so it cannot be
                // run as a scheduled job.
                result.setSuccess(false);
                result.setMessage(String.format("Job Name(%s) is not DWJob!", jobName));
            }

            // Set on the success path and on both job-failure paths, so the schedule info is
            // always returned once the record is found.
            result.setData(data);


        }


        return result;
    }

    /**
     * Holds the parts taken from one schedule id; parseFromScheduleId sets scheduleId, type,
     * typeName, area, areaName and sometimes indicatorId.
     */
    public static class ScheduleIdInfo {

        private String scheduleId;

        private String executeId;

        private Date startTime;

        private String message;

        /**
         * Set only when an area matched and text followed it after a dash.
         */
        private String indicatorId;

        private String type;
        private String typeName;

        /**
         * Empty when no known area matched, and null when the schedule id had nothing after its
         * type prefix.
         */
        private String area;
        private String areaName;

        public String getScheduleId() {
            return scheduleId;
        }

        public void setScheduleId(String scheduleId) {
            this.scheduleId = scheduleId;
        }

        public String getIndicatorId() {
            return indicatorId;
        }

        public void setIndicatorId(String indicatorId) {
            this.indicatorId = indicatorId;
        }

        public String getExecuteId() {
            return executeId;
        }

        public void setExecuteId(String executeId) {
            this.executeId = executeId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
