/*
 * Holds the shared string names that the schedule code uses for record fields, parameter keys,
 * status words, repeat kinds and database table names, plus two weekday enums. The only behaviour
 * is in WEEK_DAY_TYPE2.getDay, which maps a day code or number to its constant. Every value is a
 * fixed constant except REDIS_KEYSPACE, which is a mutable static that other code can reassign.
 */
package com.drarenor.app.schedule.util;

public class DWScheduleWording {
    /**
     * Run status words are plain lowercase strings, so any String.equals comparison against them
     * is case-sensitive.
     */
    public static final String SCHEDULE_RUNNING = "running";

    public static final String SCHEDULE_SKIPPED = "skipped";

    public static final String SCHEDULE_FAILURE = "failure";

    public static final String SCHEDULE_COMPLETED = "completed";

    public static final String SCHEDULE_INTERRUPTED = "interrupted";

    public static final String SCHEDULE_INTERRUPT = "interrupt";

    public static final String SCHEDULE_ERROR = "error";

    public static final String JOB_INFO = "jobInfo";



    /**
     * Snake_case keys like this one sit beside camelCase ones such as JOB_INFO, HOLIDAY_CHECK and
     * IS_SUCCESS; only the exact text matches, so always read a key through its constant rather
     * than retyping it.
     */
    public static final String NOT_EXECUTOR = "not_executor";
    public static final String IS_SUBSTITUTE_EXECUTOR = "is_substitute_executor";
    public static final String DAILY = "daily";
    public static final String WEEKLY = "weekly";
    public static final String MONTHLY = "monthly";

    public static final String HOLIDAY = "holiday";

    public static final String HOLIDAY_CHECK = "holidayCheck";

    public static final String HOURLY = "hourly";

    public static final String MINUTELY = "minutely";

    public static final String DAY_OF_WEEK = "day_of_week";

    public static final String DAY_OF_MONTH = "day_of_month";

    public static final String WEEK_OF_MONTH = "week_of_month";

    public static final String EXCLUDE_DATE = "exclude_date";

    public static final String REPEAT_COUNT = "repeat_count";

    public static final String REPEAT_TYPE = "repeat_type";
    public static final String EFFECTIVE_TIME = "effective_time";
    public static final String EXPIRE_TIME = "expire_time";

    public static final String DAY_RADIO = "day_radio";
    public static final String WEEK_RADIO = "week_radio";
    public static final String MONTH_RADIO = "month_radio";
    public static final String TIME_RADIO = "time_radio";

    public static final String MESSAGE_DETAIL = "message_detail";

    public static final String MSG = "msg";

    public static final String ENABLE_STATUS = "enable_status";

    public static final String RECENT_STATUS = "recent_status";

    /**
     * Two-letter weekday codes, starting with Monday; each constant stores its own name as its
     * value.
     */
    public enum WEEK_DAY_TYPE1 {
        MO("MO"),
        TU("TU"),
        WE("WE"),
        TH("TH"),
        FR("FR"),
        SA("SA"),
        SU("SU");

        private final String value;

        WEEK_DAY_TYPE1(String val) {
            value = val;
        }

    }

    /**
     * Three-letter weekday codes numbered from Sunday = 1 to Saturday = 7, so Monday is "2", not
     * "1". Both the code and the number are kept as strings.
     */
    public enum WEEK_DAY_TYPE2 {
        SUN("SUN", "1"),
        MON("MON", "2"),
        TUE("TUE", "3"),
        WED("WED", "4"),
        THU("THU", "5"),
        FRI("FRI", "6"),
        SAT("SAT", "7");

        private final String value;

        private final String number;


        WEEK_DAY_TYPE2(String val, String num) {
            value = val;
            number = num;
        }

        /**
         * Returns the first day whose number or code equals key exactly, so "2" and "MON" both
         * give MON, while "mon", "Mon" or "8" match nothing. A null key also matches nothing,
         * because String.equals(null) is false for every day; in all these cases it throws an
         * IllegalArgumentException that has no message.
         */
        public static WEEK_DAY_TYPE2 getDay(String key) throws IllegalArgumentException {
            for (WEEK_DAY_TYPE2 day : values()) {
                if (day.number.equals(key) || day.value.equals(key))
                    return day;
            }

            throw new IllegalArgumentException();
        }

    }

    public static final String EXCLUDE_TIME = "exclude_time";

    public static final String TIME1 = "time1";
    public static final String TIME2 = "time2";
    public static final String TIME3 = "time3";

    public static final String END_TIME = "end_time";
    public static final String START_TIME = "start_time";

    public static final String ID = "id";

    public static final String MONTH = "month";

    public static final String WEEK = "week";

    public static final String TIME = "time";

    public static final String MODULE_NAME = "module_name";

    public static final String PROGRAM_CODE = "program_code";

    public static final String MAIL_TYPE = "mail_type";

    public static final String CONTACT_LIST = "contact_list";

    public static final String ASSIGN_TIME = "assign_time";

    public static final String MESSAGE = "message";
    /**
     * Lowercase names for the weekday, day and month-day parts of a repeat rule, spelled without
     * separators, unlike most keys here.
     */
    public static final String BY_WEEKLYDAY = "byweeklyday";
    public static final String BY_DAY = "byday";
    public static final String BY_MONTHDAY = "bymonthday";

    /**
     * Keyspace notification channel prefix, for Redis database 0 until the schedule configuration
     * sets the database in use. A key name appended to it gives the channel that reports events on
     * that key in that database only.
     */
    public static String REDIS_KEYSPACE = "__keyspace@0__:";
    public static final String SIMPLE_STR = "simple";

    public static final String CRON_TYPE  =  "cron";
    public static final String IS_EXCLUDE = "isExclude";

    public static final String GATEWAY_ID = "gatewayId";

    /**
     * Table names all share the dw_schedule prefix, and SCHEDULE_EXEC_USERID follows the same
     * pattern even though its constant name has no TABLE suffix.
     */
    public static final String SCHEDULE_TABLE = "dw_schedule";
    public static final String SCHEDULE_TIME_TABLE = "dw_schedule_time";
    public static final String SCHEDULE_RECORD_TABLE = "dw_schedule_record";
    public static final String SCHEDULE_CONTACT_TABLE = "dw_schedule_contact";
    public static final String SCHEDULE_EXEC_USERID = "dw_schedule_exec_userid";

    public static final String MIX_STR = "mix";

    public static final String SCHEDULE_ID = "schedule_id";
    public static final String SERVICE_NAME = "service_name";
    public static final String SCHEDULE_PARAM = "schedule_param";
    public static final String EXECUTOR = "executor";
    public static final String LAST_PERIOD_TIME = "last_period_time";
    public static final String LAST_SUCCESS_TIME = "last_success_time";
    public static final String MAIL_SUBJECT = "mail_subject";
    public static final String MAIL_CONTENT = "mail_content";
    public static final String RECEIVER_NAME = "receiver_name";
    public static final String RECEIVER_EMAIL =  "receiver_email";
    public static final String NEXT_EXECUTE_TIME = "next_execute_time";
    public static final String MAX_RUNTIME = "max_runtime";
    public static final String EXECUTE_ID = "execute_id";

    /**
     * The stored text ends in "misfired" but the constant name does not, so code that compares
     * this text must use the constant and not a string built from its name.
     */
    public static final String DISTRIBUTED_MISFIRE = "distributed_misfired";
    public static final String IS_ALLOW_CONCURRENT = "is_allow_concurrent";
    public static final String IS_MISFIRE = "is_misfire";
    public static final String IS_RETRY = "is_retry";
    public static final String IS_HOT = "is_hot";

    public static final String SCHEDULE_TYPE = "schedule_type";
    public static final String EXECUTE_STATUS = "execute_status";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String DESCRIPTION = "description";
    public static final String JOB_NAME = "job_name";
    public static final String SCHEDULE_NAME = "schedule_name";

    public static final String EXPIRED_EVENT = "expired";

    /**
     * FREQUENCY_TYPE and FREQUENCY hold the same text, "frequency", so either one reads or writes
     * the same key, and the two cannot tell two fields apart.
     */
    public static final String FREQUENCY_TYPE = "frequency";
    public static final String EXCLUDE = "exclude";
    public static final String FREQUENCY = "frequency";
    public static final String RETRY_AFTER_MISFIRE_SEC = "retry_after_misfire_sec";
    public static final String R_RULE = "r_rule";
    public static final String SEND_CONDITION = "send_condition";
}
