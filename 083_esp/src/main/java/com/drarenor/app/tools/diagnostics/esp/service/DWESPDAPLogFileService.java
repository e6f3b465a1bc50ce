/*
 * Provides diagnostic reports over files in the application's run folder: a sorted directory
 * listing, plus tallies of request log records read from JSON-array log files, from one combined
 * application log and from a CSV export of a log table. Each loader reads its source line by line
 * and fills one reused DapLogDtoLoaderContext per record, which it passes to a
 * DapLogDtoAnalyzerContext acting as a Consumer. The analyzer copies what it needs, so loaders may
 * overwrite the context for the next record. It groups records by request id, counts duplicates of
 * request id plus state code, and tracks per-file counts and time ranges. analyzeESPDapLogs can
 * also cross-check the log files against the CSV to find state codes the CSV holds with no log
 * counterpart.
 */
package com.drarenor.app.tools.diagnostics.esp.service;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.log.DWExtendedLogger;
import com.drarenor.app.log.dto.DapLogDto;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DWESPDAPLogFileService {

    /**
     * Static logger shared by all instances and by the nested analyzer, whose duplicate warnings
     * go through it.
     */
    private static Log log = LogFactory.getLog(DWESPDAPLogFileService.class);

    /**
     * Millisecond pattern used to format listing times and platform times, and to parse the
     * analyze option's afterTime text.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Pattern of the platform time column in the CSV export read by analyzeESPLogTableData.
     */
    private static SimpleDateFormat csvSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Date and time to the second, as the statistics center writes and reads it.
     */
    public static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private DWAuthorizationService authorizationService;

    /**
     * Lists the children of the run path, or of relativePath resolved under it, newest first, as
     * one padded text line each, and wraps the folder path and lines with DWServiceResultBuilder.
     */
    public Object listFile(String relativePath) throws Exception {
        String base = DWPathUtils.getRunPath();
        File targetFolder;
        // A null or empty relativePath lists the run path itself.
        if (relativePath!=null && !relativePath.isEmpty()){
            targetFolder = new File(base, relativePath);
        }
        else{
            targetFolder = new File(base);
        }

        File[] files = targetFolder.listFiles();
        // Newest first: the comparator on lastModified is reversed.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        List<String> childFileList = Arrays.stream(files).map(file->{
            String diskSpace;
            if (file.isDirectory()) {
                diskSpace = "[Folder]";
            } else {
                // indicatorUnitName is not put here, so the unit printed below is whatever
                // convertUnitAndAmountValue writes into this map; the amount shown is also read
                // back from the map after that call.
                Map<String,Object> data = new HashMap<>();
                BigDecimal length = new BigDecimal(file.length());
                data.put("indicatorUnit", "byte");
                data.put(DWUnitConvertService.COLUMN_NAME_USAGE_AMOUNT, length);
                DWUnitConvertService.convertUnitAndAmountValue(Arrays.asList(data));
                diskSpace = String.format("%s(%s)", data.get(DWUnitConvertService.COLUMN_NAME_USAGE_AMOUNT), data.get("indicatorUnitName"));
            }
            // Pads the size column to 20 characters so names line up, e.g. "[Folder]" (8 chars)
            // gets 12 leading '-' characters.
            diskSpace = padLeftSpaces(diskSpace, 20);
            // Each line reads "<size> <yyyy-MM-dd HH:mm:ss.SSS> <name>".
            return String.format("%s %s %s", diskSpace, sdf.format(new Date(file.lastModified())), file.getName());
        }).collect(Collectors.toList());

        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("target folder", targetFolder.getAbsolutePath());
        result.put("list files", childFileList);

        return DWServiceResultBuilder.build(result);
    }

    /**
     * Analyzes one log file or all matching log files of a folder into one analyzer context, sorts
     * the per-file info by start time, and when a CSV name is set, compares the CSV records
     * against the log records request by request.
     */
    public Object analyzeESPDapLogs(DWAnalyzeOption option) throws Exception {

        ((DWExtendedLogger)log).setLevel(Level.OFF);
        // folderName may name either a single file or a folder; a single file is analyzed without
        // any name filter.
        File file = new File(option.folderName);
        if(!file.exists()){
            throw new Exception(file.getAbsolutePath()+" is not exist!");
        }

        List<String> fileNameList;
        if(file.isFile()){
            fileNameList = Arrays.asList(file.getAbsolutePath());
        }
        else{
            // Keeps only names ending in ".log" (any case), and when filterNames is set, only
            // names starting with one of them followed by "." or "-".
            fileNameList = Arrays.stream(file.listFiles((dir, name)-> {
                if(option.getFilterNames()!=null){
                    // Case-insensitive prefix check: filter "esp" accepts "ESP.log" and
                    // "esp-1.log" but rejects "espx.log".
                    if (!option.getFilterNames().stream().anyMatch(filterName-> name.toLowerCase().startsWith(filterName.toLowerCase()+".") || name.toLowerCase().startsWith(filterName.toLowerCase()+"-"))) {
                        return false;
                    }
                }
                return name.toLowerCase().endsWith(".log");
            })).filter(f->f.isFile()).map(f->f.getAbsolutePath()).collect(Collectors.toList());
        }

        AtomicReference<Integer> count = null;
        Map<Integer, Boolean> mark = new HashMap();
        // One analyzer is shared across every file, so request ids and duplicates are counted
        // across file boundaries.
        DapLogDtoAnalyzerContext analyzerContext = new DapLogDtoAnalyzerContext(option);
        // Files are fed one after another; the analyzer relies on each file's records arriving
        // contiguously to keep its current file info right.
        for(String fileName:fileNameList){
            analyzeESPDapLog(fileName, analyzerContext);
        }

        // Orders file infos by their earliest platform time; an entry without a start time makes
        // the comparator return 1.
        analyzerContext.fileInfoList.sort(new Comparator<DapLogFileInfo>() {
            @Override
            public int compare(DapLogFileInfo o1, DapLogFileInfo o2) {
                if(o1.getStartTime()==null || o2.getStartTime()==null){
                    return 1;
                }
                return o1.getStartTime().compareTo(o2.getStartTime());
            }
        });

        // The CSV cross-check runs only when dbLogCsvFileName is non-null and non-empty.
        boolean analyzeDBLogRecord = option.dbLogCsvFileName!=null && !option.dbLogCsvFileName.isEmpty();
        int dbExtraCount = 0, recordNotMappingReqCount = 0;;
        Map<String,Object> csvResult = new LinkedHashMap<>();
        // Any failure while reading or comparing the CSV is caught below and stored under
        // "failed!" in the CSV section, so the log file results are still returned.
        try {
            if( analyzeDBLogRecord ){
                // The CSV gets its own analyzer built from the same option, so afterTime filtering
                // applies to CSV rows too.
                DapLogDtoAnalyzerContext dbLogsAnalyzerContext = new DapLogDtoAnalyzerContext(option);
                analyzeESPLogTableData(option.dbLogCsvFileName, dbLogsAnalyzerContext);

                csvResult.put("files", dbLogsAnalyzerContext.fileSet);
                csvResult.put("fileInfoList", dbLogsAnalyzerContext.fileInfoList);
                csvResult.put("duplicate count", dbLogsAnalyzerContext.duplicateCount);
                csvResult.put("total req count", dbLogsAnalyzerContext.reqMap.size());

                List<DapLogDtoBriefInfo> logReqRecordList=new ArrayList(), dbReqRecordList=new ArrayList();
                for(Map.Entry<String, List<DapLogDtoBriefInfo>> item: analyzerContext.reqMap.entrySet()) {
                    String reqId = item.getKey();
                    // Only request ids found in the log files are checked; ids present solely in
                    // the CSV are not examined, and log ids missing from the CSV are only warned
                    // about.
                    if(!dbLogsAnalyzerContext.reqMap.containsKey(reqId)) {
                        log.warn("ESP DB log has not req id="+reqId);
                        continue;
                    }

                    logReqRecordList = item.getValue();
                    dbReqRecordList = dbLogsAnalyzerContext.reqMap.get(item.getKey());

                    // Starts with every CSV record index for this request; each index whose state
                    // code appears in the log records is removed below, leaving the CSV-only
                    // records.
                    Set<Integer> dbReqRecordIndexSet = new LinkedHashSet<>();
                    for (int i = 0; i < dbReqRecordList.size(); i++) {
                        dbReqRecordIndexSet.add(i);
                    }

                    // State codes match case-insensitively here. Example: CSV states [A, B, C] and
                    // log states [a, C] remove indices 0 and 2, leaving {1}, reported as extra
                    // "B".
                    for (DapLogDtoBriefInfo logReqRecord : logReqRecordList) {
                        for (int i = 0; i < dbReqRecordList.size(); i++) {
                            if (logReqRecord.stateCode.equalsIgnoreCase(dbReqRecordList.get(i).stateCode)) {
                                dbReqRecordIndexSet.remove(i);
                            }
                        }
                    }

                    // Each request with leftovers adds 1 to recordNotMappingReqCount and its
                    // leftover count to dbExtraCount.
                    if (dbReqRecordIndexSet.size() > 0) {
                        // 有 reqId + stateCode 而沒有實體log的
                        List<DapLogDtoBriefInfo> finalDbReqRecordList = dbReqRecordList;
                        String extraStateCode = String.join(",", dbReqRecordIndexSet.stream().map(seq -> finalDbReqRecordList.get(seq).stateCode).collect(Collectors.toList()));
                        recordNotMappingReqCount++;
                        dbExtraCount += dbReqRecordIndexSet.size();
                        log.warn(String.format("ESP DB log req id=%s has more state code record count -> %s[%s]", reqId, dbReqRecordIndexSet.size(), extraStateCode));

                    }
                }

                if(dbExtraCount>0){
                    log.warn(String.format("ESP DB log req(%s) record has more ->  %s",recordNotMappingReqCount, dbExtraCount));
                }
            }
        }
        catch (Exception e){
            // Stores the message in the CSV section of the result instead of rethrowing.
            csvResult.put("failed!", e.getMessage());
            log.error("analyze csv file failed!", e);
        }



        // The two mismatch counters are put in the result only when the CSV step ran, even if it
        // failed partway.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("option", option);
        result.put("files", analyzerContext.fileSet);
        result.put("fileInfoList", analyzerContext.fileInfoList);
        result.put("duplicate count", analyzerContext.duplicateCount);
        result.put("total req count", analyzerContext.reqMap.size());
        if( analyzeDBLogRecord ){
            result.put("csv info", csvResult);
            result.put("recordNotMappingReqCount", recordNotMappingReqCount);
            result.put("recordNotMappingLogCount", dbExtraCount);
        }
        return DWServiceResultBuilder.build(result);
    }


    /**
     * Parses a single file with no consumer, so each record is read but nothing is tallied.
     */
    public Object analyzeESPDapLog(String fileName) throws Exception {
        return analyzeESPDapLog(fileName, null);
    }

    /**
     * Scans one combined application log: lines with the business log marker are parsed and
     * tallied, lines ending with the switch marker are listed, and lines starting with "[" are
     * counted as dynamic logger output, of which the first, last and first callback-style line are
     * parsed for the report.
     */
    public Object analyzeDrarenorLogs(DWAnalyzeOption analyzeOption) throws Exception {

        boolean skipFirstLine = true;
        File drarenorLogFile = new File(analyzeOption.drarenorLogFileName);
        if(!drarenorLogFile.exists()){
            throw new Exception("drarenorLogFileName="+drarenorLogFile.getAbsolutePath()+" is not exist!");
        }
        int dynamicLoggerLogCount = 0;
        String firstDapDynamicLoggerLogLineContent=null, firstLogLineContent=null, lastLogLineContent = null;
        List<String> switchOffLineInfoList = new ArrayList<>();

        // 建立分析結果容器
        DapLogDtoAnalyzerContext drarenorLogsAnalyzerContext = new DapLogDtoAnalyzerContext(analyzeOption);

        //region 逐行讀取檔案
        try (InputStream is = new FileInputStream(drarenorLogFile)) {
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String lineContent = reader.readLine();
            int line = 0;
            if (skipFirstLine) {
                line++;
                lineContent = reader.readLine();
            }
            // One context is reused for every business line; the analyzer copies its fields, and
            // the line field is not assigned on this path.
            DapLogDtoLoaderContext context = new DapLogDtoLoaderContext();
            context.fileName = drarenorLogFile.getAbsolutePath();

            //開始逐行來做解析
            while (lineContent != null) {
                line++;
                if(lineContent.endsWith("force switch to info level")){
                    // 標示logger插入的點
                    switchOffLineInfoList.add(String.format("line %s - %s", line, lineContent));
                }
                else if(lineContent.contains("start save DapLog log:DapLogDto{")){
                    // 找到信匯log，並更新其內容，最後執行分析動作
                    updateContextInfoByDrarenorLogLineContent(true, context, lineContent);
                    // Hands the freshly parsed business record to the analyzer, which applies
                    // afterTime filtering and duplicate checks.
                    drarenorLogsAnalyzerContext.accept(context);
                }
                else if(lineContent.startsWith("[")){
                    // 判斷可能是動態loger 資料
                    String contentWithLine = String.format("Line %s, content=%s", line, lineContent);
                    // Only dynamic logger lines beginning with a logUrl key count as callback
                    // lines; any line starting with "[" is counted.
                    boolean isDapDynamicLoggerLog = lineContent.startsWith("[{\"logUrl\"");
                    if(isDapDynamicLoggerLog && firstDapDynamicLoggerLogLineContent==null){
                        firstDapDynamicLoggerLogLineContent = contentWithLine;
                    }

                    // The first "[" line fills firstLogLineContent and every later one overwrites
                    // lastLogLineContent, so with a single such line the last-log entry stays
                    // absent.
                    if(dynamicLoggerLogCount==0) {
                        firstLogLineContent = contentWithLine;
                    }
                    else{
                        lastLogLineContent = contentWithLine;
                    }
                    dynamicLoggerLogCount++;
                }
                lineContent = reader.readLine();
            }
        }
        //endregion

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("option", analyzeOption);
        result.put("files", drarenorLogsAnalyzerContext.fileSet);
        result.put("fileInfoList", drarenorLogsAnalyzerContext.fileInfoList);
        result.put("duplicate count", drarenorLogsAnalyzerContext.duplicateCount);
        result.put("total req count", drarenorLogsAnalyzerContext.reqMap.size());
        result.put("switchOffLineInfo", switchOffLineInfoList);
        result.put("total dynamic logger log count", dynamicLoggerLogCount);
        // Stored lines are parsed only after the scan, with the JSON-style markers, into fresh
        // contexts so the report shows their request id, state code and formatted time.
        if(firstLogLineContent!=null) {
            DapLogDtoLoaderContext context = new DapLogDtoLoaderContext();
            updateContextInfoByDrarenorLogLineContent(false,context,firstLogLineContent);
            result.put("dynamic logger frist log", context);
            if(lastLogLineContent!=null) {
                context = new DapLogDtoLoaderContext();
                updateContextInfoByDrarenorLogLineContent(false, context, lastLogLineContent);
                result.put("dynamic logger last log", context);
            }

            if(firstDapDynamicLoggerLogLineContent!=null) {
                context = new DapLogDtoLoaderContext();
                updateContextInfoByDrarenorLogLineContent(false, context, firstDapDynamicLoggerLogLineContent);
                result.put("dap callback dynamic logger frist log", context);
            }
        }

        // Returns the map itself, unlike the other entry points, which wrap their map with
        // DWServiceResultBuilder.build.
        return result;
    }

    /**
     * 從digiwin.log的內容(信匯log或dynamic log)，更新共用容器上下文內容
     */
    private void updateContextInfoByDrarenorLogLineContent(boolean businessLog, DapLogDtoLoaderContext context, String lineContent) {

        // businessLog picks between the toString-style markers of the business log and the JSON
        // markers of dynamic logger lines; the added offsets equal the marker lengths, e.g. 8 for
        // "req_id='" and 14 for "logs=[LogItem{".
        String stateCodeString, platformTimeString;
        int reqIndex, logItemIndex, dataKeyIndex;
        if(businessLog){
            stateCodeString = "state_code='";
            platformTimeString = "platform_time='";
            reqIndex = lineContent.indexOf("req_id='") + 8;
            logItemIndex = lineContent.indexOf("logs=[LogItem{") + 14;
            dataKeyIndex = lineContent.indexOf(", data_key=");
        }
        else{
            stateCodeString = "state_code\":\"";
            platformTimeString = "\"platform_time\":\"";
            reqIndex = lineContent.indexOf("\"req_id\":\"") + 10;
            // The JSON "logs" marker ends with the opening quote of the first key, which is why
            // the JSON state code marker above has no leading quote.
            logItemIndex = lineContent.indexOf("\"logs\":[{\"") + 10;
            dataKeyIndex = lineContent.indexOf(",\"data_key\":");
        }

        // Takes the text of the first log item, from just after the logs marker up to the data_key
        // marker, and splits it on commas; its first two fields must be state code and platform
        // time in that order.
        String mainInfoString = lineContent.substring(logItemIndex, dataKeyIndex);
        // 拆分里面的内容
        String[] parts = mainInfoString.split(",");
        // The request id is taken as the 36 characters right after its marker.
        context.reqId = lineContent.substring(reqIndex, reqIndex + 36);
        // Strips the marker and the trailing quote: "state_code='X1'" gives "X1".
        context.stateCode = parts[0].substring(stateCodeString.length(), parts[0].length() - 1);
        // The second field is trimmed of the space after the comma before stripping, e.g. "
        // platform_time='1234'" gives "1234".
        context.platformTime = parts[1].trim().substring(platformTimeString.length(), parts[1].trim().length() - 1);
        // Platform time is epoch milliseconds; it is parsed to a Date and the string field is then
        // replaced by its sdf formatting.
        context.platformTimeDateObject = new Date(Long.parseLong(context.platformTime));
        context.platformTime = sdf.format(context.platformTimeDateObject);
    }

    /**
     * Reads the CSV export of the log table, skipping the header row, and passes each row to
     * afterLoad as a loader context.
     */
    private void analyzeESPLogTableData(String csvFileName, Consumer<DapLogDtoLoaderContext> afterLoad) throws Exception {
        boolean skipFirstLine = true;
        File csvFile = new File(csvFileName);
        if(!csvFile.exists()){
            throw new Exception("csvFileName="+csvFile.getAbsolutePath()+" is not exist!");
        }

        try (InputStream is = new FileInputStream(csvFile)) {
            // Decodes with the platform default charset, as no charset is given.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String lineContent = reader.readLine();
            int line = 0;
            if (skipFirstLine) {
                line++;
                lineContent = reader.readLine();
            }
            // One context is reused for all rows; the consumer has to copy any values it keeps.
            DapLogDtoLoaderContext context = new DapLogDtoLoaderContext();
            context.fileName = csvFile.getAbsolutePath();

            while (lineContent != null) {
                line++;
                // Plain comma split with no quote handling, so a field holding a comma shifts the
                // later columns.
                String[] parts = lineContent.split(",");
                // Column 1 holds the request id, column 2 the state code and column 14 the
                // platform time.
                context.reqId = parts[1];

                context.platformTime = parts[14];
                // The time text must match "yyyy/MM/dd HH:mm:ss"; otherwise the ParseException
                // ends the whole read.
                context.platformTimeDateObject = csvSdf.parse(context.platformTime);
                context.line = line;
                context.stateCode = parts[2];

                if (afterLoad != null) {
                    afterLoad.accept(context);
                }

                lineContent = reader.readLine();
            }
        }
    }

    /**
     * Reads a log file in which every line is a JSON array of DapLogDto, passing one loader
     * context per array element to afterLoad when one is given.
     */
    private Object analyzeESPDapLog(String fileName, Consumer<DapLogDtoLoaderContext> afterLoad) throws Exception {

        File file = new File(fileName);
        if(!file.exists()){
            throw new Exception("fileName = "+fileName+" is not exist!");
        }
        if(file.isDirectory()){
            throw new Exception("fileName is directory!");
        }

        Gson gson = new Gson();
        List<Object> result = new ArrayList<>();
        // FileReader also decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            int line = 0;
            String lineContent;
            // Gson needs the TypeToken to deserialize into a List of DapLogDto rather than raw
            // maps.
            Type logType = new TypeToken<List<DapLogDto>>() {}.getType();
            DapLogDtoLoaderContext context = new DapLogDtoLoaderContext();
            context.fileName = fileName;
            while ((lineContent = reader.readLine()) != null) {
                line++;
                // Line numbers here start at 1, since this format has no header line.
                List<DapLogDto> logs = gson.fromJson(lineContent, logType);
                // Declared per line, outside the element loop, so within one line an element with
                // no log items reuses the previous element's time and state code, or null for the
                // first.
                String platformTime=null, stateCode=null;
                Date platformTimeDateObject=null;

                for(DapLogDto dapLog: logs) {

                    String reqId = dapLog.getReq_id();
                    // Only the first log item of each element is used for time and state code.
                    if(dapLog.getLogs()!=null && dapLog.getLogs().length>0) {
                        platformTimeDateObject = new Date(Long.parseLong(dapLog.getLogs()[0].getPlatform_time()));
                        platformTime = sdf.format(platformTimeDateObject);
                        stateCode = dapLog.getLogs()[0].getState_code();
                    }
                    context.reqId = reqId;
                    context.platformTime = platformTime;
                    context.platformTimeDateObject = platformTimeDateObject;
                    context.line = line;
                    context.stateCode = stateCode;
                    // The same context instance is passed for every element.
                    if (afterLoad != null) {
                        afterLoad.accept(context);
                    }
                }
            }
        }

        return DWServiceResultBuilder.build(result);
    }

    /**
     * Request options bound from the caller; the outer class reads its fields directly.
     */
    public static class DWAnalyzeOption{

        private String token;
        private String folderName;
        private List<String> filterNames;
        private String afterTime;
        private String dbLogCsvFileName;
        private String drarenorLogFileName;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public List<String> getFilterNames() {
            return filterNames;
        }

        public void setFilterNames(List<String> filterNames) {
            this.filterNames = filterNames;
        }

        /**
         * Parses afterTime with sdf, so the text has to match "yyyy-MM-dd HH:mm:ss.SSS"; a null
         * value turns time filtering off.
         */
        public Date getAfterTime() throws ParseException {
            if (afterTime == null) {
                return null;
            } else {
                return sdf.parse(afterTime);
            }
        }

        public void setAfterTime(String afterTime) {
            this.afterTime = afterTime;
        }

        public String getDbLogCsvFileName() {
            return dbLogCsvFileName;
        }

        public void setDbLogCsvFileName(String dbLogCsvFileName) {
            this.dbLogCsvFileName = dbLogCsvFileName;
        }

        public String getDrarenorLogFileName() {
            return drarenorLogFileName;
        }

        public void setDrarenorLogFileName(String drarenorLogFileName) {
            this.drarenorLogFileName = drarenorLogFileName;
        }
    }

    /**
     * One entry of a file's sample list: a request id and the platform time of its first kept
     * record in that file.
     */
    public static class SimpleReqDapLogInfo{
        private String reqId;
        private Date platformTime;
    }

    /**
     * Per-file tally kept by the analyzer: kept and skipped record counts, new request ids, time
     * range and a sample of request ids.
     */
    public static class DapLogFileInfo {
        private String fileName = null;
        private int reqCount = 0;
        private int logCount = 0;
        private int skipLogCount = 0;
        private Date startTime = null;
        private Date endTime = null;
        /**
         * Filled by recordToCurrentAnalyzeFileInfo with at most 10 distinct request ids, in
         * arrival order.
         */
        private List<SimpleReqDapLogInfo> top10ReqInfo = new ArrayList<>();

        public DapLogFileInfo(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public int getReqCount() {
            return reqCount;
        }

        public void setReqCount(int reqCount) {
            this.reqCount = reqCount;
        }

        public int getLogCount() {
            return logCount;
        }

        public void setLogCount(int logCount) {
            this.logCount = logCount;
        }

        public int getSkipLogCount() {
            return skipLogCount;
        }

        public void setSkipLogCount(int skipLogCount) {
            this.skipLogCount = skipLogCount;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        /**
         * Equality is by file name only, and a plain String equal to the file name also matches,
         * which is what lets fileInfoList.contains find an existing entry.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj instanceof String){
                return fileName.equals(obj);
            }

            if(!(obj instanceof DapLogFileInfo)){
                return false;
            }

            DapLogFileInfo target = (DapLogFileInfo)obj;
            return fileName.equals(target.fileName);
        }
    }

    /**
     * Where one kept record came from, used to detect repeats of request id plus state code.
     */
    public static class DapLogDtoBriefInfo{
        private String fileName;
        private int line;
        private String reqId;
        private String stateCode;

        public DapLogDtoBriefInfo() {
        }

        /**
         * Two records are equal when request id and state code match exactly; the CSV cross-check
         * compares state codes case-insensitively instead.
         */
        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof DapLogDtoBriefInfo)) {
                return false;
            }

            DapLogDtoBriefInfo target = (DapLogDtoBriefInfo) obj;
            return reqId.equals(target.reqId) && stateCode.equals(target.stateCode);
        }
    }
    /**
     * Consumer that tallies loader contexts; a single instance accumulates across every file it is
     * fed.
     */
    public static class DapLogDtoAnalyzerContext implements Consumer<DapLogDtoLoaderContext>{
        /**
         * Every file name seen, including files whose records were all skipped by afterTime.
         */
        private HashSet<String> fileSet = new HashSet<>();
        private List<DapLogFileInfo> fileInfoList = new ArrayList<>();
        /**
         * Request id to its distinct kept records; ids whose records were all skipped by afterTime
         * never appear.
         */
        private Map<String, List<DapLogDtoBriefInfo>> reqMap = new HashMap<>();
        /**
         * Number of kept records whose request id and state code had already been recorded.
         */
        private int duplicateCount = 0;
        /**
         * The file info that counts and times are written to; it changes only when a file name not
         * yet in fileInfoList arrives.
         */
        private DapLogFileInfo currentAnalyzeFileInfo = null;
        private Date afterTime = null;
        private DWAnalyzeOption option = null;

        /**
         * Parses afterTime once here, so a bad time string fails when the analyzer is built,
         * before any file is read.
         */
        public DapLogDtoAnalyzerContext(DWAnalyzeOption option) throws Exception {
            this.option = option;
            this.afterTime = option.getAfterTime();
        }

        @Override
        public void accept(DapLogDtoLoaderContext loaderContext) {

            // The copy into a new brief info is what makes reuse of the loader context safe.
            fileSet.add(loaderContext.fileName);
            DapLogDtoBriefInfo briefInfo = new DapLogDtoBriefInfo();
            briefInfo.reqId = loaderContext.reqId;
            briefInfo.fileName = loaderContext.fileName;
            briefInfo.line = loaderContext.line;
            briefInfo.stateCode = loaderContext.stateCode;

            //region 紀錄檔案資訊
            DapLogFileInfo fileInfo = new DapLogFileInfo(loaderContext.fileName);
            // A new entry becomes current only for an unseen file name; a file seen earlier and
            // fed again later keeps adding to whichever entry is current.
            if(!fileInfoList.contains(fileInfo)){
                currentAnalyzeFileInfo = fileInfo;
                fileInfoList.add(fileInfo);
            }

            //必需要過濾的時間
            if (afterTime != null && loaderContext.platformTimeDateObject.before(afterTime)) {
                // Records older than afterTime are only counted as skipped and return here, before
                // the request map, duplicate checks and time range.
                currentAnalyzeFileInfo.skipLogCount++;
                return;
            }
            currentAnalyzeFileInfo.logCount++;
            //endregion

            List<DapLogDtoBriefInfo> stateCodeList = reqMap.computeIfAbsent(loaderContext.reqId, key -> new ArrayList<>());
            //region 紀錄 reqId + stateCode 是否重複了
            if (stateCodeList.size() == 0) {
                // reqCount grows only when a request id gets its first kept record anywhere, so an
                // id spread over several files counts for the first file only.
                currentAnalyzeFileInfo.reqCount++;
            }
            if (stateCodeList.contains(briefInfo)) {
                DapLogDtoBriefInfo firstBriefInfo = stateCodeList.get(stateCodeList.indexOf(briefInfo));
                duplicateCount++;
                log.warn(String.format("Repeated! reqId=%s, stateCode=%s, record at [%s line.%s], duplicate at [%s line.%s]",
                        briefInfo.reqId, briefInfo.stateCode,
                        (new File(firstBriefInfo.fileName)).getName(), firstBriefInfo.line,
                        (new File(briefInfo.fileName)).getName(), briefInfo.line
                ));
            } else {
                stateCodeList.add(briefInfo);

            }
            //endregion

            //region 紀錄起始與結束時間
            if (currentAnalyzeFileInfo.startTime == null) {
                // The first kept record sets both ends of the range; later ones only widen it.
                currentAnalyzeFileInfo.startTime = loaderContext.platformTimeDateObject;
                currentAnalyzeFileInfo.endTime = loaderContext.platformTimeDateObject;
            } else {
                // Start and end are the earliest and latest platform times kept for the file, not
                // the first and last records read.
                if (currentAnalyzeFileInfo.startTime.after(loaderContext.platformTimeDateObject)) {
                    currentAnalyzeFileInfo.startTime = loaderContext.platformTimeDateObject;
                }
                if (currentAnalyzeFileInfo.endTime.before(loaderContext.platformTimeDateObject)) {
                    currentAnalyzeFileInfo.endTime = loaderContext.platformTimeDateObject;
                }
            }
            //endregion

           recordToCurrentAnalyzeFileInfo(loaderContext);
        }

        /**
         * Adds the record's request id to the current file's sample until it holds 10 entries,
         * ignoring ids already in it.
         */
        private void recordToCurrentAnalyzeFileInfo(DapLogDtoLoaderContext loaderContext){
            if(currentAnalyzeFileInfo.top10ReqInfo.size()>=10){
                return;
            }

            if(currentAnalyzeFileInfo.top10ReqInfo.stream().anyMatch(reqInfo-> reqInfo.reqId.equals(loaderContext.reqId))) {
                return;
            }

            SimpleReqDapLogInfo simpleReqDapLogInfo = new SimpleReqDapLogInfo();
            simpleReqDapLogInfo.reqId = loaderContext.reqId;
            simpleReqDapLogInfo.platformTime = loaderContext.platformTimeDateObject;
            currentAnalyzeFileInfo.top10ReqInfo.add(simpleReqDapLogInfo);
        }
    }

    /**
     * Mutable carrier that loaders overwrite for each record and pass to the analyzer.
     */
    public static class DapLogDtoLoaderContext {
        private DapLogDto log ;
        private String fileName;
        private int line;
        private String reqId;
        private String stateCode;
        private String platformTime;
        private Date platformTimeDateObject;
    }

    public static class ESPLogLMCPojo {
        /**
         * transient, so Gson leaves it out of both serialization and deserialization, as with
         * original_message.
         */
        private transient Integer id;
        @SerializedName("reqId")
        private String req_id;
        @SerializedName("stateCode")
        private String state_code;
        @SerializedName("requestAp")
        private String request_ap;
        @SerializedName("requestApVersion")
        private String request_ap_version;
        @SerializedName("requestApIp")
        private String request_ap_ip;
        @SerializedName("requestApId")
        private String request_ap_id;
        @SerializedName("requestApUid")
        private String request_ap_uid;
        @SerializedName("requestApUser")
        private String request_ap_user;
        @SerializedName("requestTimestamp")
        private String request_timestamp;
        @SerializedName("serviceAp")
        private String service_ap;
        @SerializedName("serviceName")
        private String service_name;
        @SerializedName("serviceVersion")
        private String service_version;
        @SerializedName("messageSize")
        private String message_size;
        @SerializedName("platformTime")
        private Date platform_time;
        @SerializedName("standardTime")
        private Date standard_time;
        @SerializedName("dataKey")
        private String data_key;
        private String operation;
        @SerializedName("unionApIp")
        private String union_ap_ip;
        @SerializedName("logDisplayPriority")
        private String log_display_priority;
        @SerializedName("serviceDescription")
        private String service_description;
        @SerializedName("msgFormat")
        private String msg_format;
        @SerializedName("reqUnionIp")
        private String req_union_ip;
        @SerializedName("tenantId")
        private String tenant_id;
        private Timestamp ts;
        @SerializedName("appId")
        private String app_id;
        /**
         * Defaults to the bytes of "{}" in the platform default charset.
         */
        @SerializedName("compressedMessage")
        private byte[] compressed_message = "{}".getBytes();
        private transient String original_message;

        public ESPLogLMCPojo() {
        }

        public Integer getId() {
            return this.id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getReq_id() {
            return this.req_id;
        }

        public void setReq_id(String req_id) {
            this.req_id = req_id;
        }

        public String getState_code() {
            return this.state_code;
        }

        public void setState_code(String state_code) {
            this.state_code = state_code;
        }

        public String getRequest_ap() {
            return this.request_ap;
        }

        public void setRequest_ap(String request_ap) {
            this.request_ap = request_ap;
        }

        public String getRequest_ap_version() {
            return this.request_ap_version;
        }

        public void setRequest_ap_version(String request_ap_version) {
            this.request_ap_version = request_ap_version;
        }

        public String getRequest_ap_ip() {
            return this.request_ap_ip;
        }

        public void setRequest_ap_ip(String request_ap_ip) {
            this.request_ap_ip = request_ap_ip;
        }

        public String getRequest_ap_id() {
            return this.request_ap_id;
        }

        public void setRequest_ap_id(String request_ap_id) {
            this.request_ap_id = request_ap_id;
        }

        public String getRequest_ap_uid() {
            return this.request_ap_uid;
        }

        public void setRequest_ap_uid(String request_ap_uid) {
            this.request_ap_uid = request_ap_uid;
        }

        public String getRequest_ap_user() {
            return this.request_ap_user;
        }

        public void setRequest_ap_user(String request_ap_user) {
            this.request_ap_user = request_ap_user;
        }

        public String getRequest_timestamp() {
            return this.request_timestamp;
        }

        public void setRequest_timestamp(String request_timestamp) {
            this.request_timestamp = request_timestamp;
        }

        public String getService_ap() {
            return this.service_ap;
        }

        public void setService_ap(String service_ap) {
            this.service_ap = service_ap;
        }

        public String getService_name() {
            return this.service_name;
        }

        public void setService_name(String service_name) {
            this.service_name = service_name;
        }

        public String getService_version() {
            return this.service_version;
        }

        public void setService_version(String service_version) {
            this.service_version = service_version;
        }

        public String getMessage_size() {
            return this.message_size;
        }

        public void setMessage_size(String message_size) {
            this.message_size = message_size;
        }

        public Date getPlatform_time() {
            return this.platform_time;
        }

        public void setPlatform_time(Date platform_time) {
            this.platform_time = platform_time;
        }

        public Date getStandard_time() {
            return this.standard_time;
        }

        public void setStandard_time(Date standard_time) {
            this.standard_time = standard_time;
        }

        public String getData_key() {
            return this.data_key;
        }

        public void setData_key(String data_key) {
            this.data_key = data_key;
        }

        public String getOperation() {
            return this.operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public String getUnion_ap_ip() {
            return this.union_ap_ip;
        }

        public void setUnion_ap_ip(String union_ap_ip) {
            this.union_ap_ip = union_ap_ip;
        }

        public String getLog_display_priority() {
            return this.log_display_priority;
        }

        public void setLog_display_priority(String log_display_priority) {
            this.log_display_priority = log_display_priority;
        }

        public String getService_description() {
            return this.service_description;
        }

        public void setService_description(String service_description) {
            this.service_description = service_description;
        }

        public String getMsg_format() {
            return this.msg_format;
        }

        public void setMsg_format(String msg_format) {
            this.msg_format = msg_format;
        }

        public String getReq_union_ip() {
            return this.req_union_ip;
        }

        public void setReq_union_ip(String req_union_ip) {
            this.req_union_ip = req_union_ip;
        }

        public String getTenant_id() {
            return this.tenant_id;
        }

        public void setTenant_id(String tenant_id) {
            this.tenant_id = tenant_id;
        }

        public Timestamp getTs() {
            return this.ts;
        }

        public void setTs(Timestamp ts) {
            this.ts = ts;
        }

        public String getApp_id() {
            return this.app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public byte[] getCompressed_message() {
            return this.compressed_message;
        }

        public void setCompressed_message(byte[] compressed_message) {
            this.compressed_message = compressed_message;
        }

        public String getOriginal_message() {
            return this.original_message;
        }

        public void setOriginal_message(String original_message) {
            this.original_message = original_message;
        }
    }

    /**
     * Pads inputString on the left with '-' characters up to length; an input already that long or
     * longer comes back unchanged.
     */
    private String padLeftSpaces(String inputString, int length) {
        if (inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        // append '-'
        while (sb.length() < length - inputString.length()) {
            // Example: length 20 and a 12-character input add 8 dashes.
            sb.append('-');
        }
        sb.append(inputString);

        return sb.toString();
    }
}
