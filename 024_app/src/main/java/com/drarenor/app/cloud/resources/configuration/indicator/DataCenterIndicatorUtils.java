/*
 * Helpers that let the indicator framework query a data-center HTTP service and load its rows.
 * createPostStandardRequest and createGetStandardRequest build a request from QueryParams,
 * DataCenterStandardHttpResponseDataWrapper turns the JSON reply into a page of row maps, and
 * DataCenterStandardDetailsCollector rewrites each page before the standard collector handles it.
 * Times travel as ISO-8601 strings both ways: POST bodies send Dates as UTC strings, and collected
 * rows get their time column parsed back into Date. The two name converters at the end are
 * standalone string utilities.
 */
package com.drarenor.app.cloud.resources.configuration.indicator;

import com.drarenor.app.cloud.resources.example.resource_provider.pojo.QueryParams;
import com.drarenor.app.cloud.resources.indicator.calculator.HttpResponseDataWrapper;
import com.drarenor.app.cloud.resources.indicator.collector.StandardDetailsCollector;
import com.drarenor.app.cloud.resources.indicator.collector.UsageDetailsCollectContext;
import com.drarenor.app.cloud.resources.service.pojo.StandardPageableResult;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.io.UnsupportedEncodingException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

public class DataCenterIndicatorUtils {
    public static final String KEY_CREATE_TIME = "createTime";
    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_END_TIME = "endTime";

    /**
     * Filled as indicator id, then area: "37-kafka" and "prod" give
     * "37-kafka.prod.collectDetailsUrl".
     */
    public static final String KEY_FORMAT_DETAILS_COLLECTOR_URL = "%s.%s.collectDetailsUrl";

    /**
     * Parsing starts at position 0 of the string, and text the parser cannot read makes it throw.
     */
    public static Date convertUTCStringToDate(String utcString) throws Exception {
        return ISO8601Utils.parse(utcString, new ParsePosition(0));
    }

    public static String getDetailsCollectorUrlKey(String indicatorId, String area){
        return String.format(KEY_FORMAT_DETAILS_COLLECTOR_URL, indicatorId, area);
    }

    /**
     * 查詢後的資料時間格式是國際格式，需先轉換為Date後才塞入DB，
     * 並移除每筆資料的id。
     */
    public static void updateUTCStringToDateAndRemoveId(List<Map<String, Object>> dataList, String utcStringColumnName) throws Exception{
        // Rows are changed in place. The column's value must be a String or the cast fails, and
        // each row also loses its id key.
        for(Map<String, Object> row : dataList) {
            String timeUTCString = (String) row.get(utcStringColumnName);
            row.put(utcStringColumnName, ISO8601Utils.parse(timeUTCString, new ParsePosition(0)));
            row.remove("id");
        }
    }

    /**
     * 以POST送出查詢，startTime、endTime轉為國際格式字串，
     * 並在結束時間多加一秒。
     */
    public static HttpRequestBase createPostStandardRequest(String url, QueryParams parameters) throws UnsupportedEncodingException {
        HttpPost post = new HttpPost(url);

        Map<String, Object> map = parameters.convertToMap();

        // startTime and endTime must be Date values in the map. Each is replaced by its Instant
        // string, an ISO-8601 UTC form ending in Z.
        Date date = (Date) map.get(KEY_START_TIME);
        map.put(KEY_START_TIME, date.toInstant().toString());

        date = (Date) map.get(KEY_END_TIME);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        // The end that is sent is one second after the given end: 23:59:59Z goes out as 00:00:00Z
        // of the next day.
        endCalendar.add(Calendar.SECOND, 1);

        map.put(KEY_END_TIME, endCalendar.toInstant().toString());

        // The map now holds strings for both times and becomes the JSON body.
        post.setEntity(new DWJsonEntity(map));
        return post;
    }

    public static HttpRequestBase createGetStandardRequest(String url, QueryParams parameters) throws Exception{
        HttpGet httpGet = new HttpGet();
        URIBuilder builder = new URIBuilder(url);

        // Only non-null values become query parameters. The times here come from
        // convertToStringMap, not from the UTC conversion used for POST.
        parameters.convertToStringMap().forEach((k , v)->{
            if(v != null){
                builder.addParameter(k, v);
            }
        });

        httpGet.setURI(builder.build());

        return httpGet;
    }

    /**
     * Gson maps the reply's code, msg and data keys onto these fields of a new instance, so the
     * bean itself never holds a response.
     */
    public static class DataCenterStandardHttpResponseDataWrapper extends HttpResponseDataWrapper<Map<String, Object>> {
        private String code;
        private String msg;
        private StandardPageableResult<Map<String, Object>> data;

        @Override
        public StandardPageableResult<Map<String, Object>> getStandardPageableResult(String response) {
            DataCenterStandardHttpResponseDataWrapper result = DWGsonProvider.getGson().fromJson(response, DataCenterStandardHttpResponseDataWrapper.class);
            // Only data is returned; code and msg are parsed but not checked here.
            return result.data;
        }
    }

    /**
     * Parses the configured time column of every collected row into a Date and strips id before
     * the superclass handles the page, so the superclass sees Date values rather than strings.
     */
    public static class DataCenterStandardDetailsCollector extends StandardDetailsCollector {
        private String utcStringColumn;

        public DataCenterStandardDetailsCollector(String utcStringColumn){
            this.utcStringColumn = utcStringColumn;
        }

        @Override
        protected void afterCollectCurrentPageDetails(int pageNumber, UsageDetailsCollectContext context, List<Map<String, Object>> details) throws Exception {
            updateUTCStringToDateAndRemoveId(details, utcStringColumn);
            super.afterCollectCurrentPageDetails(pageNumber, context, details);
        }
    }

    /**
     * 将下划线命名转为小驼峰命名
     *
     * @param name 要转换的String
     * @return 转换后结果
     * 存在下划线时才会进行转换
     */
    public static String convertToCamelCase(String name) {
        StringBuilder result = new StringBuilder();
        // 快速检查
        if (name == null || name.isEmpty()) {
            // 没必要转换
            return "";
        } else if (!name.contains("_")) {
            // 不含下划线，原样返回
            return name;
        }
        // 用下划线将原始字符串分割
        String[] camels = name.split("_");
        // For example, "USER_NAME" splits into USER and NAME and becomes "UserName"; the first
        // letter is then lowered to give "userName". "__a__b" skips its empty pieces and gives
        // "aB".
        for (String camel : camels) {
            // 跳过原始字符串中开头、结尾的下换线或双重下划线
            if (camel.isEmpty()) {
                continue;
            }
            // 首字母大写
            result.append(camel.substring(0, 1).toUpperCase());
            result.append(camel.substring(1).toLowerCase());
        }
        // Only the first character of the joined result is lowered; the rest keeps the case set in
        // the loop.
        StringBuilder ret = new StringBuilder(result.substring(0, 1).toLowerCase());
        ret.append(result.substring(1, result.toString().length()));

        return ret.toString();
    }

    /**
     * 驼峰法转的大写下划线
     *
     * @param name String
     * @return String
     */
    public static String humpToUnderline(String name) {
        StringBuilder result = new StringBuilder();
        // Null or empty input yields an empty string.
        if (name != null && name.length() > 0) {
            result.append(name.substring(0, 1).toUpperCase());
            // Each later character that equals its own upper case and is not a digit gets an
            // underscore before it: "userId" gives "USER_ID" and "user2Name" gives "USER2_NAME".
            for (int i = 1; i < name.length(); i++) {
                String s = name.substring(i, i + 1);
                if (s.equals(s.toUpperCase()) && !Character.isDigit(s.charAt(0))) {
                    result.append("_");
                }
                result.append(s.toUpperCase());
            }
        }
        return result.toString();
    }
}
