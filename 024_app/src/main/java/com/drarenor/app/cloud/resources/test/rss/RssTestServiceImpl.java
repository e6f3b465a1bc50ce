/*
 * Starts, stops and reports two independent java.util.Timer schedules: one repeatedly runs an
 * EAIServiceInvocationTask built from the injected DAO and HTTP client, and the other runs a
 * DumpNativeMemoryTrackingInfoTask every hour. Each schedule is held as a Timer and TimerTask
 * field pair. The pair is non-null only while that schedule runs, so a start call refuses to
 * create a second timer and a stop call cancels and clears both fields. Every method returns an
 * insertion-ordered map that describes the outcome, and getScheduleInfo adds each running task's
 * next fire time.
 */
package com.drarenor.app.cloud.resources.test.rss;

import com.drarenor.app.dao.DWDao;
import com.drarenor.http.client.DWHttpClient;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RssTestServiceImpl implements IRssTestService {

    @Autowired
    private DWHttpClient httpClient;

    @Autowired
    private DWDao dao;

    private static Log log = LogFactory.getLog(RssTestServiceImpl.class);

    /**
     * Non-null only between startInvocationSchedule and stopInvocationSchedule; getScheduleInfo
     * reads it together with invocationTask.
     */
    private Timer invocationTimer;

    private TimerTask invocationTask;

    private Timer dumpTimer;

    private TimerTask dumpTask;

    @Override
    public Object startInvocationSchedule(int period){

        log.info("嘗試啟用 [服務調用-定時任務]...");

        Map<String, Object> result = new LinkedHashMap<>();
        // The period is in milliseconds and is raised to at least ten seconds, so a request for
        // 3000 becomes 10000, and the result reports the raised value.
        if (period < 10000) { period = 10000; }//最小10秒執行

        if (this.invocationTimer == null) {

            this.invocationTimer = new Timer();
            this.invocationTask = new EAIServiceInvocationTask(this.dao, this.httpClient);
            // An initial delay of 0 runs the first invocation at once; fixed-rate scheduling then
            // aims at start + n × period, so a late run is followed by quicker catch-up runs.
            this.invocationTimer.scheduleAtFixedRate(this.invocationTask,0,period);

            result.put("timer started", "true");
            result.put("timer period", period);

            log.info("啟用 [服務調用-定時任務] 完成!");
        } else {
            // Only one invocation timer can exist; the running one is left untouched and the
            // caller has to stop it first.
            result.put("timer exist", "call stopInvocationScheduleFirst");
            log.error("已經有正在執行的 [服務調用-定時任務], 需要先停止才能再啟用!");
        }

        return result;

    }

    @Override
    public Object stopInvocationSchedule(){

        log.info("嘗試停用 [服務調用-定時任務]...");

        Map<String, Object> result = new LinkedHashMap<>();

        if (this.invocationTimer != null) {

            this.invocationTask.cancel();
            this.invocationTask = null;

            // Cancelling the Timer ends its background thread, and a cancelled Timer accepts no
            // new tasks, so both fields are nulled to let a later start call create a fresh pair.
            this.invocationTimer.cancel();
            this.invocationTimer = null;

            log.info("[服務調用-定時任務] 已經停止!");

            result.put("timer stopped!", "true");
        } else {
            result.put("timer is not exist", "no need to stop");
            log.warn("沒有正在執行的 [服務調用-定時任務] 可以停止!");
        }

        return result;

    }

    @Override
    public Object startDumpSchedule() {

        log.info("嘗試啟用 [傾印內存信息-定時任務]...");

        Map<String, Object> result = new LinkedHashMap<>();
        // 3600000 ms is one hour, and unlike the invocation schedule the caller cannot change it.
        int period = 3600000;//固定一小時

        if (this.dumpTimer == null) {

            this.dumpTimer = new Timer();
            this.dumpTask = new DumpNativeMemoryTrackingInfoTask();
            this.dumpTimer.scheduleAtFixedRate(this.dumpTask,0,period);

            result.put("timer started", "true");
            result.put("timer period", period);

            log.info("啟用 [傾印內存信息-定時任務] 完成!");
        } else {
            result.put("dump timer exist", "call stopDumpSchedule");
            log.error("已經有正在執行的 [傾印內存信息-定時任務], 需要先停止才能再啟用!");
        }

        return result;

    }

    @Override
    public Object stopDumpSchedule() {

        log.info("嘗試停用 [傾印內存信息-定時任務]...");

        Map<String, Object> result = new LinkedHashMap<>();

        if (this.dumpTimer != null) {

            this.dumpTask.cancel();
            this.dumpTask = null;

            this.dumpTimer.cancel();
            this.dumpTimer = null;

            log.info("[傾印內存信息-定時任務] 已經停止!");

            result.put("timer stopped!", "true");
        } else {
            result.put("timer is not exist", "no need to stop");
            log.warn("沒有正在執行的 [傾印內存信息-定時任務] 可以停止!");
        }

        return result;

    }

    @Override
    public Object dumpNativeMemoryTrackingInfo() {

        Map<String, Object> result = new LinkedHashMap<>();

        log.info("dump native memory tracking info...");
        // Runs one dump synchronously on the calling thread, whether or not a dump timer exists;
        // the returned map stays empty.
        new DumpNativeMemoryTrackingInfoTask().run();
        log.info("dump completed!");

        return result;

    }

    @Override
    public Object getScheduleInfo() throws Exception {

        Map<String, Object> result = new LinkedHashMap<>();

        boolean hasInvocationSchedule = this.invocationTimer != null;
        boolean hasDumpSchedule = this.dumpTimer != null;

        result.put("invocation schedule", hasInvocationSchedule);
        if (hasInvocationSchedule) {
            // 使用反射取得發動時間
            Field nextExecutionTimeField = TimerTask.class.getDeclaredField("nextExecutionTime");
            nextExecutionTimeField.setAccessible(true);
            // nextExecutionTime is a private TimerTask field, so it is read through reflection; it
            // holds epoch milliseconds, which are wrapped in a Date for the result.
            long nextExecutionTime = (long)nextExecutionTimeField.get(this.invocationTask);
            result.put("next invocation time", new Date(nextExecutionTime));
        }
        result.put("dump schedule", hasDumpSchedule);
        if (hasDumpSchedule) {
            // 使用反射取得發動時間
            Field nextExecutionTimeField = TimerTask.class.getDeclaredField("nextExecutionTime");
            nextExecutionTimeField.setAccessible(true);
            long nextExecutionTime = (long)nextExecutionTimeField.get(this.dumpTask);
            result.put("next dump time", new Date(nextExecutionTime));
        }

        return result;

    }

}
