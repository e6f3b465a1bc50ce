/*
 * Converts schedule data between three shapes: request-style maps, the schedule objects (a
 * DWScheduleQuartzInfo holding a ScheduleTimeDO detail and a ScheduleContactDO list), and
 * DWDataSet tables named dw_schedule, dw_schedule_time, dw_schedule_record and
 * dw_schedule_contact. convertMapToDWScheduleQuartzInfo is the map entry point. It fills the
 * top-level fields, then passes the same map to the time and contact converters, using the
 * schedule type and id it has just read. The ToDataSet methods write one row per object, with a
 * $state column taken from the caller, and the DataRow and DataSet readers cast the columns back.
 * The shared Gson instance carries schedule_param as JSON text in both directions, and the shared
 * SimpleDateFormat serves every call to convertStringToDate.
 */
package com.drarenor.app.schedule.util;

import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.schedule.dataobject.ScheduleContactDO;
import com.drarenor.app.schedule.dataobject.ScheduleRecordDO;
import com.drarenor.app.schedule.dataobject.ScheduleTimeDO;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.entity.InternalTime;
import com.google.gson.Gson;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWScheduleCastUtils {

    private static final String CLASS_TAG = "[DWSchedule.DWScheduleCastUtils]";

    private static Log log = LogFactory.getLog(DWScheduleCastUtils.class);

    /**
     * Writes schedule_param maps as JSON text and parses that text back into a Map in the row
     * readers.
     */
    private static Gson gson = new Gson();

    /**
     * Used only by convertStringToDate, so the text must carry both the date and the time down to
     * seconds.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * 取得传入Map对象中指定键值及属性名称内的字符串值
     *
     * @param paramsMap      提供数据的map对象
     * @param attribute      必捉取的属性值所在的键值
     * @param attributeName  捉取属性值的名字
     * @return 指定属性值的字符串
     * @throws Exception
     */
    public static String getMapValueAsString(Map<String, Object> paramsMap, String attribute, String attributeName) throws Exception {

        // MapUtils.getString gives null for a null map, a missing key or a null value, and
        // otherwise the value's toString, so a stored number 5 comes back as "5".
        String attributeValue = MapUtils.getString(paramsMap, attribute);
        if (attributeValue == null) {
            log.error(CLASS_TAG + " Exception : " + attributeName + "为空");
            throw new Exception(attributeName + "为空");
        }
        // Only the empty string reaches this exception; a blank string such as a single space
        // passes and is returned as is.
        if (attributeValue.length() <= 0) {
            log.error(CLASS_TAG + " Exception : " + attributeName + "长度不可为零");
            throw new Exception(attributeName + "长度不可为零");
        }
        return attributeValue;
    }

    /**
     * 取得传入Map对象中指定键值及属性名称内的整型值
     *
     * @param paramsMap      提供数据的map对象
     * @param attribute      必捉取的属性值所在的键值
     * @param attributeName  捉取属性值的名字
     * @return 指定属性值的整型对象
     * @throws Exception
     */
    public static Integer getMapValueAsInteger(Map<String, Object> paramsMap, String attribute, String attributeName) throws Exception {

        // MapUtils.getInteger converts a Number directly and parses a String through NumberFormat.
        // A string that cannot be parsed yields null, and so the exception below, and a fractional
        // value is cut to its int part.
        Integer attributeValue = MapUtils.getInteger(paramsMap, attribute);
        if (attributeValue == null) {
            log.error(CLASS_TAG + " Exception : " + attributeName + "为空");
            throw new Exception(attributeName + "为空");
        }
        return attributeValue;
    }


    /**
     * 将　Map　对象转成　DWScheduleQuartzInfo
     *
     * @param paramsMap
     * @return
     */
    public static DWScheduleQuartzInfo convertMapToDWScheduleQuartzInfo(Map<String, Object> paramsMap) throws Exception {

        DWScheduleQuartzInfo quartzInfo = new DWScheduleQuartzInfo();
        quartzInfo.setId(MapUtils.getInteger(paramsMap, "id"));
        quartzInfo.setScheduleId(MapUtils.getString(paramsMap, "schedule_id"));
        quartzInfo.setScheduleName(MapUtils.getString(paramsMap, "schedule_name"));
        quartzInfo.setJobName(MapUtils.getString(paramsMap, "job_name"));
        quartzInfo.setScheduleType(MapUtils.getString(paramsMap, "schedule_type"));
        quartzInfo.setEnableStatus(MapUtils.getString(paramsMap, "enable_status"));
        quartzInfo.setDescription(MapUtils.getString(paramsMap, "description"));
        // Only a value that is already a java.sql.Timestamp is kept, so a string here becomes
        // null, unlike start_time and end_time in the detail, which are parsed from strings.
        quartzInfo.setEffectiveTime(convertObjectTimestamp(paramsMap.get("effective_time")));
        quartzInfo.setExpireTime(convertObjectTimestamp(paramsMap.get("expire_time")));
        quartzInfo.setMaxRuntime(MapUtils.getString(paramsMap, "max_runtime"));
        // getMap returns null when the value under schedule_param is not a Map.
        quartzInfo.setScheduleParam(MapUtils.getMap(paramsMap, "schedule_param"));
        quartzInfo.setModuleName(MapUtils.getString(paramsMap, "module_name"));
        quartzInfo.setProgramCode(MapUtils.getString(paramsMap, "program_code"));
        quartzInfo.setRrule(MapUtils.getString(paramsMap, "r_rule"));

        // The detail has to be built after schedule_id and schedule_type are set, because it
        // copies the id and branches on the type read above.
        ScheduleTimeDO detail = new ScheduleTimeDO();
        detail.setScheduleId(quartzInfo.getScheduleId());
        quartzInfo.setDetail(DWScheduleCastUtils.convertMapToScheduleTimeDO(detail, paramsMap, quartzInfo.getScheduleType()));

        List<ScheduleContactDO> contactList = new ArrayList<ScheduleContactDO>();
        // Each contact is given this schedule's id, not any schedule_id held inside its own map.
        quartzInfo.setContactList(DWScheduleCastUtils.convertMapToScheduleContactDOList(contactList, paramsMap, quartzInfo.getScheduleId()));

        return quartzInfo;
    }

    /**
     * 将　Map　对象转成　ScheduleTimeDO
     *
     * @param detail
     * @param paramsMap
     * @param scheduleType
     * @return
     * @throws Exception
     */
    public static ScheduleTimeDO convertMapToScheduleTimeDO(ScheduleTimeDO detail, Map<String, Object> paramsMap, String scheduleType) throws Exception {
        // A null or unknown type falls to the final else branch, because the equals calls are made
        // on the constants.
        if ("1".equals(scheduleType)) {
            detail.setAssignTime(MapUtils.getString(paramsMap, "assign_time"));
        } else if ("2".equals(scheduleType)) {
            // The calendar fields default to an empty string when absent, while the four radio
            // fields below stay null.
            detail.setMonth(MapUtils.getString(paramsMap, "month", ""));
            detail.setWeekOfMonth(MapUtils.getString(paramsMap, "week_of_month", ""));
            detail.setWeek(MapUtils.getString(paramsMap, "day_of_week", ""));
            detail.setDayOfMonth(MapUtils.getString(paramsMap, "day_of_month", ""));
            detail.setTime(MapUtils.getString(paramsMap, "time", ""));
            detail.setTime1(MapUtils.getString(paramsMap, "time1", ""));
            detail.setTime2(MapUtils.getString(paramsMap, "time2", ""));
            detail.setTime3(MapUtils.getString(paramsMap, "time3", ""));
            detail.setHoliday(MapUtils.getString(paramsMap, "holiday", ""));
            detail.setDayRadio(MapUtils.getString(paramsMap, "day_radio"));
            detail.setMonthRadio(MapUtils.getString(paramsMap, "month_radio"));
            detail.setTimeRadio(MapUtils.getString(paramsMap, "time_radio"));
            detail.setWeekRadio(MapUtils.getString(paramsMap, "week_radio"));
        } else if ("4".equals(scheduleType)) {
            // -1 stands for a missing interval, so a caller can tell it apart from a real zero;
            // bymonthday (days such as "1,15") stays null when absent.
            detail.setMinutely(MapUtils.getInteger(paramsMap, "minutely", -1));
            detail.setHourly(MapUtils.getInteger(paramsMap, "hourly", -1));
            detail.setDaily(MapUtils.getInteger(paramsMap, "daily", -1));
            detail.setWeekly(MapUtils.getInteger(paramsMap, "weekly", -1));
            detail.setByDay(MapUtils.getString(paramsMap, "byday"));
            detail.setMonthly(MapUtils.getInteger(paramsMap, "monthly", -1));
            detail.setByMonthday(MapUtils.getString(paramsMap, "bymonthday"));
            detail.setByWeeklyday(MapUtils.getString(paramsMap, "byweeklyday"));
            detail.setRepeatCount(MapUtils.getInteger(paramsMap, "repeat_count", -1));
            // A blank start or end time gives null; any other text must fit Timestamp.valueOf, or
            // the call throws IllegalArgumentException.
            detail.setStartTime(DWScheduleCastUtils.convertStringToTimestamp(MapUtils.getString(paramsMap, "start_time")));
            detail.setEndTime(DWScheduleCastUtils.convertStringToTimestamp(MapUtils.getString(paramsMap, "end_time")));
        } else {
            // There are no defaults in this branch, so an absent frequency, repeat_count or
            // repeat_type stays null rather than taking the -1 used for type 4.
            detail.setFrequency(MapUtils.getInteger(paramsMap, "frequency"));
            detail.setRepeatCount(MapUtils.getInteger(paramsMap, "repeat_count"));
            detail.setRepeatType(MapUtils.getInteger(paramsMap, "repeat_type"));
            detail.setStartTime(DWScheduleCastUtils.convertStringToTimestamp(MapUtils.getString(paramsMap, "start_time")));
            detail.setEndTime(DWScheduleCastUtils.convertStringToTimestamp(MapUtils.getString(paramsMap, "end_time")));
        }
        // Set for every schedule type, after whichever branch ran.
        detail.setIsAllowConcurrent(MapUtils.getString(paramsMap, "is_allow_concurrent"));
        return detail;
    }

    /**
     * 将Map对象转成　ScheduleContactDO
     *
     * @param map
     * @param scheduleId
     * @return
     * @throws Exception
     */
    public static ScheduleContactDO convertMapToScheduleContactDO(Map<String, String> map, String scheduleId) throws Exception {

        ScheduleContactDO contact = new ScheduleContactDO();
        // The map is typed with String values, but getInteger still converts an id held as text,
        // such as "12", into 12.
        contact.setId(MapUtils.getInteger(map, "id"));
        contact.setScheduleId(scheduleId);
        contact.setSendCondition(MapUtils.getString(map, "send_condition"));
        contact.setMailContent(MapUtils.getString(map, "mail_content"));
        contact.setMailSubject(MapUtils.getString(map, "mail_subject"));
        contact.setMailType(MapUtils.getString(map, "mail_type"));
        contact.setReceiverName(MapUtils.getString(map, "receiver_name"));
        contact.setReceiverEmail(MapUtils.getString(map, "receiver_email"));

        return contact;
    }

    /**
     * 将　List<Map> 对象转成　List<ScheduleContactDO>
     *
     * @param contactList
     * @param paramsMap
     * @param scheduleId
     * @return
     * @throws Exception
     */
    public static List<ScheduleContactDO> convertMapToScheduleContactDOList(List<ScheduleContactDO> contactList, Map<String, Object> paramsMap, String scheduleId) throws Exception {
        // A missing contact_list leaves the list unchanged. When the key is present, its value
        // must be a List, and elements that are not Maps are skipped without error.
        if (paramsMap.containsKey("contact_list")) {
            List<Object> list = (List<Object>) MapUtils.getObject(paramsMap, "contact_list");
            for (Object obj : list) {
                if (obj instanceof Map) {
                    Map<String, String> map = (Map) obj;
                    contactList.add(DWScheduleCastUtils.convertMapToScheduleContactDO(map, scheduleId));
                }
            }
        }
        // Returns the same list instance it was given, with the new contacts appended after any it
        // already held.
        return contactList;
    }

    /**
     * 将　List<Map<String,Object>> 转成List<ScheduleContactDO>
     *
     * @param contactList
     * @return
     */
    public static List<ScheduleContactDO> convertToScheduleContactList(List<Map<String, Object>> contactList) throws Exception {
        // Unlike convertMapToScheduleContactDO, this takes the schedule id from each map's own
        // schedule_id key. The output keeps the input order, and an empty input gives an empty
        // list.
        List<ScheduleContactDO> list = new ArrayList<ScheduleContactDO>();
        for (Map<String, Object> map : contactList) {
            ScheduleContactDO contact = new ScheduleContactDO();
            contact.setId(MapUtils.getInteger(map, "id"));
            contact.setScheduleId(MapUtils.getString(map, "schedule_id"));
            contact.setMailType(MapUtils.getString(map, "mail_type"));
            contact.setMailSubject(MapUtils.getString(map, "mail_subject"));
            contact.setMailContent(MapUtils.getString(map, "mail_content"));
            contact.setReceiverEmail(MapUtils.getString(map, "receiver_email"));
            contact.setSendCondition(MapUtils.getString(map, "send_condition"));
            contact.setReceiverName(MapUtils.getString(map, "receiver_name"));

            list.add(contact);
        }
        return list;
    }


    /**
     * 将String类型的执行时间段内容解析成实际的对象
     *
     * @param str
     * @return
     */
    public static InternalTime convertStringToInternalTime(String str) {
        InternalTime time = new InternalTime();

        // split drops trailing empty fields, so the text needs at least eight comma-separated
        // values with a non-empty last one. "8,0,0,17,30,0,2,1" fills the fields in the order set
        // below, as unparsed strings, while fewer values throw ArrayIndexOutOfBoundsException.
        String[] timeArray = str.split(",");

        time.setStartHour(timeArray[0]);
        time.setStartMinute(timeArray[1]);
        time.setStartSecond(timeArray[2]);
        time.setEndHour(timeArray[3]);
        time.setEndMinute(timeArray[4]);
        time.setEndSecond(timeArray[5]);
        time.setContinueTime(timeArray[6]);
        time.setContinueType(timeArray[7]);

        return time;
    }

    /**
     * 将ScheduleQuartzInfo转换为dw_schedule数据集
     *
     * @param dataSet
     * @param info
     * @param rowState
     * @return
     */
    public static DWDataSet convertScheduleQuartzInfoToScheduleDataSet(DWDataSet dataSet, DWScheduleQuartzInfo info, String rowState) {
        // newTable is called with "dw_schedule" on the given data set, and one row is appended.
        // last_success_time and next_execute_time are not written; module_name is, so that a
        // schedule enabled again from its row still names the module of its job.
        DWDataRow row = dataSet.newTable("dw_schedule").newRow();
        row.set("schedule_id", info.getScheduleId());
        row.set("schedule_name", info.getScheduleName());
        row.set("job_name", info.getJobName());
        row.set("schedule_type", info.getScheduleType());
        row.set("enable_status", info.getEnableStatus());
        row.set("description", info.getDescription());
        row.set("effective_time", info.getEffectiveTime());
        row.set("expire_time", info.getExpireTime());
        row.set("max_runtime", info.getMaxRuntime());
        // A null map is written as the text "null", which Gson reads back as a null map in the row
        // readers.
        row.set("schedule_param", gson.toJson(info.getScheduleParam()));
        row.set("program_code", info.getProgramCode());
        row.set("module_name", info.getModuleName());
        row.set("$state", rowState);
        return dataSet;
    }

    /**
     * 将ScheduleQuartzInfo转换为dw_schedule_time数据集
     *
     * @param dataSet
     * @param info
     * @param rowState
     * @return
     */
    public static DWDataSet convertScheduleQuartzInfoToScheduleTimeDataSet(DWDataSet dataSet, DWScheduleQuartzInfo info, String rowState) {
        // info must carry a detail. Every time column is written whatever the schedule type, so
        // columns that convertMapToScheduleTimeDO did not fill for that type go in as the detail
        // holds them, such as -1 for an absent minutely on type 4.
        ScheduleTimeDO timeDo = info.getDetail();
        DWDataRow row = dataSet.newTable("dw_schedule_time").newRow();
        row.set("schedule_id", info.getScheduleId());
        row.set("month", timeDo.getMonth());
        row.set("week_of_month", timeDo.getWeekOfMonth());
        row.set("week", timeDo.getWeek());
        row.set("day_of_month", timeDo.getDayOfMonth());
        row.set("assign_time", timeDo.getAssignTime());
        row.set("time", timeDo.getTime());
        row.set("time1", timeDo.getTime1());
        row.set("time2", timeDo.getTime2());
        row.set("time3", timeDo.getTime3());
        row.set("holiday", timeDo.getHoliday());
        row.set("is_allow_concurrent", timeDo.getIsAllowConcurrent());
        row.set("day_radio", timeDo.getDayRadio());
        row.set("month_radio", timeDo.getMonthRadio());
        row.set("time_radio", timeDo.getTimeRadio());
        row.set("week_radio", timeDo.getWeekRadio());
        row.set("frequency", timeDo.getFrequency());
        row.set("repeat_count", timeDo.getRepeatCount());
        row.set("repeat_type", timeDo.getRepeatType());
        row.set("start_time", timeDo.getStartTime());
        row.set("end_time", timeDo.getEndTime());
        row.set("$state", rowState);
        row.set("minutely", timeDo.getMinutely());
        row.set("hourly", timeDo.getHourly());
        row.set("daily", timeDo.getDaily());
        row.set("byday", timeDo.getByDay());
        row.set("weekly", timeDo.getWeekly());
        row.set("monthly", timeDo.getMonthly());
        row.set("bymonthday", timeDo.getByMonthday());
        row.set("byweeklyday", timeDo.getByWeeklyday());

        return dataSet;
    }

    /**
     * 将ScheduleRecordDO转换为DWDataSet
     *
     * @param recordDo
     * @param rowState
     * @return
     */
    public static DWDataSet convertScheduleRecordDOToDataSet(ScheduleRecordDO recordDo, String rowState) {
        // Unlike the other writers, this builds a fresh data set that holds only this one record
        // row.
        DWDataSet dataSet = new DWDataSet();
        DWDataRow row = dataSet.newTable("dw_schedule_record").newRow();
        row.set("execute_id", recordDo.getExecuteId());
        row.set("schedule_id", recordDo.getScheduleId());
        row.set("execute_status", recordDo.getExecuteStatus());
        row.set("message", recordDo.getMessage());
        row.set("message_detail", recordDo.getMessageDetail());
        row.set("start_time", recordDo.getStartTime());
        row.set("end_time", recordDo.getEndTime());
        // schedule_param is stored as JSON text, as in the dw_schedule writer.
        row.set("schedule_param", gson.toJson(recordDo.getScheduleParam()));
        row.set("job_name", recordDo.getJobName());
        row.set("$state", rowState);
        return dataSet;
    }


    /**
     * 将ScheduleContactDO列表数据转换为DWDataSet
     *
     * @param dataSet
     * @param contactList
     * @param rowState
     * @return
     */
    public static DWDataSet convertScheduleContactDOListToDataSet(DWDataSet dataSet, List<ScheduleContactDO> contactList, String rowState) {
        // An empty list creates no table and returns the data set unchanged.
        for (ScheduleContactDO contact : contactList) {
            // The table is looked up first and created only when absent, so every contact row
            // lands in one dw_schedule_contact table.
            DWDataTable table = dataSet.getTable("dw_schedule_contact", false);
            DWDataRow row = (table == null ? dataSet.newTable("dw_schedule_contact") : table).newRow();
            // The id column stays unset for contacts without an id. receiver_name is not written
            // to this table.
            if (contact.getId() != null) {
                row.set("id", contact.getId());
            }
            row.set("schedule_id", contact.getScheduleId());
            row.set("mail_type", contact.getMailType());
            row.set("mail_subject", contact.getMailSubject());
            row.set("mail_content", contact.getMailContent());
            row.set("receiver_email", contact.getReceiverEmail());
            row.set("send_condition", contact.getSendCondition());
            row.set("$state", rowState);
        }
        return dataSet;
    }


    /**
     * 将DWDataRow转成ScheduleQuartzInfo
     *
     * @param row
     * @return
     */
    public static DWScheduleQuartzInfo convertDataRowToScheduleQuartzInfo(DWDataRow row) {
        // Each column is cast to the type its setter takes, so a value stored as another type
        // throws ClassCastException. id, program_code, r_rule, the detail and the contacts are not
        // read here.
        DWScheduleQuartzInfo info = new DWScheduleQuartzInfo();
        info.setScheduleId((String) row.get("schedule_id"));
        info.setScheduleName((String) row.get("schedule_name"));
        info.setJobName((String) row.get("job_name"));
        info.setScheduleType((String) row.get("schedule_type"));
        info.setEnableStatus((String) row.get("enable_status"));
        info.setDescription((String) row.get("description"));
        info.setEffectiveTime((Date) row.get("effective_time"));
        info.setExpireTime((Date) row.get("expire_time"));
        info.setMaxRuntime((String) row.get("max_runtime"));
        info.setLastSuccessTime((Date) row.get("last_success_time"));
        info.setLastPeriodTime((Date) row.get("last_success_time"));
        info.setNextExecuteTime((Date) row.get("next_execute_time"));
        info.setModuleName((String) row.get("module_name"));
        Object params = row.get("schedule_param");
        // An absent column gives MapUtils.EMPTY_MAP, which cannot be modified. Otherwise Gson
        // parses the JSON into a Map whose numbers are Doubles, so {"n":3} comes back holding 3.0.
        info.setScheduleParam(params == null ? MapUtils.EMPTY_MAP : gson.fromJson((String) params, Map.class));

        return info;
    }

    /**
     * 将DWDataSet转成ScheduleQuartzInfo
     *
     * @param dataSet
     * @return
     */
    public static DWScheduleQuartzInfo convertDataSetToScheduleQuartzInfo(DWDataSet dataSet) {
        DWScheduleQuartzInfo info = new DWScheduleQuartzInfo();

        // Only the first row of dw_schedule is read; the table must exist and hold at least one
        // row. After that, the mapping matches convertDataRowToScheduleQuartzInfo.
        DWDataRow row = dataSet.getTable("dw_schedule").getRow(0);

        info.setScheduleId((String) row.get("schedule_id"));
        info.setScheduleName((String) row.get("schedule_name"));
        info.setJobName((String) row.get("job_name"));
        info.setScheduleType((String) row.get("schedule_type"));
        info.setEnableStatus((String) row.get("enable_status"));
        info.setDescription((String) row.get("description"));
        info.setEffectiveTime((Date) row.get("effective_time"));
        info.setExpireTime((Date) row.get("expire_time"));
        info.setMaxRuntime((String) row.get("max_runtime"));
        info.setLastSuccessTime((Date) row.get("last_success_time"));
        info.setLastPeriodTime((Date) row.get("last_success_time"));
        info.setNextExecuteTime((Date) row.get("next_execute_time"));
        info.setModuleName((String) row.get("module_name"));
        Object params = row.get("schedule_param");
        info.setScheduleParam(params == null ? MapUtils.EMPTY_MAP : gson.fromJson((String) params, Map.class));

        return info;
    }

    /**
     * 将DWDataRow转成ScheduleTimeDO
     *
     * @param row
     * @return
     */
    public static ScheduleTimeDO convertDataRowToScheduleTimeDo(DWDataRow row) throws ParseException {
        // Integer columns are cast straight to Integer, so a column stored as another numeric type
        // throws ClassCastException, while null columns stay null.
        ScheduleTimeDO timeDo = new ScheduleTimeDO();
        timeDo.setScheduleId((String) row.get("schedule_id"));
        timeDo.setMonth((String) row.get("month"));
        timeDo.setWeekOfMonth((String) row.get("week_of_month"));
        timeDo.setWeek((String) row.get("week"));
        timeDo.setDayOfMonth((String) row.get("day_of_month"));
        timeDo.setAssignTime((String) row.get("assign_time"));
        timeDo.setTime((String) row.get("time"));
        timeDo.setTime1((String) row.get("time1"));
        timeDo.setTime2((String) row.get("time2"));
        timeDo.setTime3((String) row.get("time3"));
        timeDo.setHoliday((String) row.get("holiday"));
        timeDo.setIsAllowConcurrent((String) row.get("is_allow_concurrent"));
        timeDo.setFrequency((Integer) row.get("frequency"));
        timeDo.setDayRadio((String) row.get("day_radio"));
        timeDo.setMonthRadio((String) row.get("month_radio"));
        timeDo.setTimeRadio((String) row.get("time_radio"));
        timeDo.setWeekRadio((String) row.get("week_radio"));
        timeDo.setRepeatCount((Integer) row.get("repeat_count"));
        timeDo.setRepeatType((Integer) row.get("repeat_type"));
        timeDo.setStartTime((Date) row.get("start_time"));
        timeDo.setEndTime((Date) row.get("end_time"));
        timeDo.setMinutely((Integer) row.get("minutely"));
        timeDo.setHourly((Integer) row.get("hourly"));
        timeDo.setDaily((Integer) row.get("daily"));
        timeDo.setByDay((String) row.get("byday"));
        timeDo.setWeekly((Integer) row.get("weekly"));
        timeDo.setMonthly((Integer) row.get("monthly"));
        timeDo.setByMonthday((String) row.get("bymonthday"));
        timeDo.setByWeeklyday((String) row.get("byweeklyday"));
        return timeDo;
    }


    /**
     * 将 java.lang.Object 类型转换成 java.util.Date
     *
     * @param object
     * @return
     */
    public static Date convertObjectToDate(Object object) {
        // Any value that is not a Date, including a date string, gives null; a java.sql.Timestamp
        // passes because it extends Date.
        if (object == null || !(object instanceof Date)) {
            return null;
        } else {
            return (Date) object;
        }
    }

    /**
     * 将 java.lang.String 类型转换成 java.util.Date
     *
     * @param dateString
     * @return
     */
    public static Date convertStringToDate(String dateString) throws ParseException {
        // Null, empty and whitespace-only strings give null. Other text is parsed with the shared
        // yyyy-MM-dd HH:mm:ss pattern and throws ParseException if its start does not match.
        if (StringUtils.isNotBlank(dateString)) {
            return sdf.parse(dateString);
        } else {
            return null;
        }
    }

    /**
     * 将 java.lang.Object 类型转换成 java.sql.Timestamp
     *
     * @param object
     * @return
     */
    public static Timestamp convertObjectTimestamp(Object object) {
        // Strings and plain java.util.Date values both give null; only Timestamp instances are
        // returned.
        if (object == null || !(object instanceof Timestamp)) {
            return null;
        } else {
            return (Timestamp) object;
        }
    }

    /**
     * 将 java.lang.String 类型转换成 java.sql.Timestamp
     *
     * @param dateString
     * @return
     */
    public static Timestamp convertStringToTimestamp(String dateString) throws ParseException {
        // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss with optional fractional seconds, so a
        // date without its time part throws IllegalArgumentException rather than ParseException.
        if (StringUtils.isNotBlank(dateString)) {
            return Timestamp.valueOf(dateString);
        } else {
            return null;
        }
    }


}
