/*
 * Starts the whole schedule server in a daemon thread over a temporary working folder, a freshly
 * built MariaDB database and a GreenMail SMTP server, then drives it through the DWScheduleContext
 * bean. startServer first builds the database from three SQL scripts. It then writes the platform
 * and application configuration, packs the demo job classes into a module jar and polls until the
 * Spring context is running. Tests build schedule maps with schedule, add them, and poll
 * dw_schedule_record with awaitRecord for a finished run, while mails are read back from
 * GreenMail. The server, database and mailbox are static and shared by all tests, so each test
 * uses distinct schedule ids.
 */
package com.drarenor.app.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.app.schedule.util.DWScheduleMailUtils;
import com.drarenor.app.server.DWServer;
import com.drarenor.app.service.DWServiceContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The schedule server started as the README says (working folder with platform/conf, the
 * scheduler's settings in application/conf, module "demo" with a job service), against MariaDB
 * database dap_sched_test built from the shipped SQL and GreenMail: schedules added through the
 * schedule context run the service method at their time and are recorded.
 */
class DWScheduleServerTest {

    /**
     * Base URL without a database name: setup connects here to drop and recreate the database, and
     * record appends the database name.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    static final String JOB = "IScheduleDemoJobService";

    /**
     * A static TempDir is created once for the class and serves as the server's working folder for
     * every test.
     */
    @TempDir
    static Path root;

    static GreenMail mail;
    static DWScheduleContext scheduleContext;

    @BeforeAll
    static void startServer() throws Exception {
        // These properties must be set before DWServer starts, since the server thread is launched
        // only at the end of this method.
        System.setProperty("user.dir", root.toString());
        System.setProperty("server.tenant", "true");
        System.setProperty("server.tenant.columnname", "tenantsid");
        // DROP IF EXISTS followed by CREATE gives every run an empty database, whatever an earlier
        // run left behind.
        try (Connection c = DriverManager.getConnection(DB, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS dap_sched_test");
            c.createStatement().execute("CREATE DATABASE dap_sched_test");
            c.setCatalog("dap_sched_test");
            for (String sql : Arrays.asList("sql/dw_rdbms.sql", "sql/dw_schedule.sql", "sql/dw_schedule_quartz.sql")) {
                // Scripts run in list order on the new catalog. continueOnError and
                // ignoreFailedDrops are both false, so any failing statement aborts setup. Both
                // "--" and "#" count as line comments, and ";" separates statements.
                ScriptUtils.executeSqlScript(c, new EncodedResource(new ClassPathResource(sql)), false, false,
                        new String[] {"--", "#"}, ";", "/*", "*/");
            }
        }
        // A dynamic port avoids clashes. The port is only known after start, which is why the
        // email properties file is written after it.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        // Registers the mailbox account whose credentials the email properties file gives the
        // server for SMTP login.
        mail.setUser("scheduler@localhost", "scheduler@localhost", "secret");
        mail.start();

        Path conf = Files.createDirectories(root.resolve("platform/conf"));
        // The basedir system property falls back to the current folder when unset;
        // spring-config.xml is copied from the 073_server module's platform/conf.
        Files.copy(Path.of(System.getProperty("basedir", "."), "073_server/platform/conf/spring-config.xml"), conf.resolve("spring-config.xml"));
        Files.writeString(conf.resolve("dw-schedule-email.properties"), "email.smtphost=127.0.0.1\nemail.port="
                + mail.getSmtp().getPort() + "\nemail.username=scheduler@localhost\nemail.passwd=secret\nemail.typeOfConnection=0\n");
        Path appConf = Files.createDirectories(root.resolve("application/conf"));
        Files.writeString(appConf.resolve("application.properties"), String.join("\n", "appId=scheduletest",
                "dbEnabled=true", "jdbcDriverClassName=org.mariadb.jdbc.Driver", "dbUrl=" + DB + "dap_sched_test",
                "dbUsername=root", "dbPassword=", "dbConnectionInitialSize=1", "dbConnectionMinIdle=1",
                "dbConnectionMaxTotal=10", "dbConnectionMaxWaitMillis=10000", "scheduleEnabled=true",
                "scheduleEmailTypeOfConnection=0"));
        // The jar goes under platform/module/demo/lib, matching the module_name "demo" that
        // schedule puts into every schedule map.
        jarModule(Files.createDirectories(root.resolve("platform/module/demo/lib")).resolve("demo.jar"));

        // main runs in a daemon thread, so it cannot keep the JVM alive once the tests end;
        // "console:n" is passed to it unchanged.
        Thread server = new Thread(() -> DWServer.main(new String[] {"console:n"}));
        server.setDaemon(true);
        server.start();
        // Polls every 200 ms for up to 60 seconds until SpringContextUtils holds a running
        // ConfigurableApplicationContext. The assertion fails the whole class setup when the
        // deadline passes.
        long deadline = System.currentTimeMillis() + 60000;
        while (!(SpringContextUtils.getContext() instanceof ConfigurableApplicationContext
                && ((ConfigurableApplicationContext) SpringContextUtils.getContext()).isRunning())) {
            assertTrue(System.currentTimeMillis() < deadline, "the schedule server did not start");
            Thread.sleep(200);
        }
        scheduleContext = SpringContextUtils.getBean(DWScheduleContext.BEAN_NAME);
    }

    static void jarModule(Path jar) throws Exception {
        // Each class file is read from the folder its code source points to, resolved by its
        // package path, so the demo classes must come from a class folder and not from a jar.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (Class<?> type : Arrays.asList(IScheduleDemoJobService.class, ScheduleDemoJobService.class)) {
                String entry = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                out.write(Files.readAllBytes(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(entry)));
                out.closeEntry();
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Waits until the scheduler reports no executing jobs before closing the context, so that
        // a run in progress is not cut off mid-record.
        while (!scheduleContext.getScheduler().getCurrentlyExecutingJobs().isEmpty()) {
            Thread.sleep(100);
        }
        ((ConfigurableApplicationContext) SpringContextUtils.getContext()).close();
        mail.stop();
    }

    @BeforeEach
    void signedIn() {
        // The tenantSid 100 set here is what the runs record: the first test reads "100" from the
        // record's tenantsid column.
        Map<String, Object> profile = new HashMap<>();
        profile.put("tenantSid", 100L);
        profile.put("userId", "tester");
        DWServiceContext.getContext().setProfile(profile);
    }

    /**
     * schedule_type is paired by the tests with its own time fields: "1" takes assign_time, "2"
     * takes time, and "4" takes start_time, minutely and repeat_count.
     */
    static Map<String, Object> schedule(String id, String type, Map<String, Object> param) {
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("schedule_id", id);
        schedule.put("schedule_name", id);
        schedule.put("schedule_type", type);
        schedule.put("job_name", JOB);
        schedule.put("module_name", "demo");
        schedule.put("enable_status", "Y");
        schedule.put("schedule_param", param);
        return schedule;
    }

    static Object add(Map<String, Object> schedule) throws Exception {
        // Returns whatever addSchedule returns; tests compare it with true.
        return scheduleContext.addSchedule(DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(schedule));
    }

    static String in(int seconds, String pattern) {
        // seconds * 1000L is computed in long arithmetic. For example, in(3, "yyyyMMdd HHmmss")
        // formats the moment three seconds from now in that pattern.
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    /** The finished run of a schedule: {execute_status, message, executor}, or null. */
    static String[] record(String scheduleId) throws Exception {
        // Only rows with end_time set count as finished runs, and only the first matching row is
        // read. Columns 1 to 4 map to indices 0 to 3, so index 3 holds tenantsid, beyond the three
        // fields named above.
        try (Connection c = DriverManager.getConnection(DB + "dap_sched_test", "root", "");
             PreparedStatement query = c.prepareStatement("SELECT execute_status, message, executor, tenantsid FROM dw_schedule_record WHERE schedule_id = ? AND end_time IS NOT NULL")) {
            query.setString(1, scheduleId);
            try (ResultSet row = query.executeQuery()) {
                return row.next() ? new String[] {row.getString(1), row.getString(2), row.getString(3), row.getString(4)} : null;
            }
        }
    }

    static String[] awaitRecord(String scheduleId) throws Exception {
        // Polls every 500 ms for up to 40 seconds and returns null when no finished run appears.
        // Callers index the result directly, so a null there surfaces as an exception that fails
        // the test.
        long deadline = System.currentTimeMillis() + 40000;
        String[] record;
        while ((record = record(scheduleId)) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        return record;
    }

    @Test
    void runsTheServiceMethodRecordsItsResultAndMailsOnFailure() throws Exception {
        // Both one-shot schedules share one fire time three seconds ahead, so the successful and
        // the failing run happen together.
        String at = in(3, "yyyyMMdd HHmmss");
        Map<String, Object> ok = schedule("job-ok", "1", new HashMap<>(Map.of("name", "ok", "fail", false)));
        ok.put("assign_time", at);
        // The fail parameter makes the demo job end in error. Its contacts have send_condition
        // "error", matching that run's execute_status, so they are mailed.
        Map<String, Object> failing = schedule("job-fail", "1", new HashMap<>(Map.of("name", "broken", "fail", true)));
        failing.put("assign_time", at);
        // two contacts: a receiver and a copy
        failing.put("contact_list", Arrays.asList(new HashMap<>(Map.of("receiver_email", "ops@localhost",
                "mail_type", "1", "mail_subject", "job failed", "mail_content", "the demo job failed", "send_condition", "error")),
                new HashMap<>(Map.of("receiver_email", "lead@localhost",
                "mail_type", "2", "mail_subject", "job failed", "mail_content", "the demo job failed", "send_condition", "error"))));
        assertEquals(true, add(ok));
        assertEquals(true, add(failing));

        // done[1] holds the message the demo service returned for name "ok", and done[3] holds the
        // tenant from the profile set before each test.
        String[] done = awaitRecord("job-ok");
        assertEquals("completed", done[0]);
        assertEquals("done ok", done[1]);
        assertEquals("100", done[3]);
        String[] failed = awaitRecord("job-fail");
        assertEquals("error", failed[0]);
        assertEquals("demo job failed: broken", failed[1]);
        // CALLS is a static list in ScheduleDemoJobService that the test reads to see which
        // parameter maps reached the service method.
        assertTrue(ScheduleDemoJobService.CALLS.stream().anyMatch(call -> "ok".equals(call.get("name"))));

        // one mail, to the receiver and the copy
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        // Only the first message's subject is checked. Recipients are collected over every
        // received message, and the Set removes repeats when one mail is stored once per address.
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("job failed", sent.getSubject());
        Set<String> mailed = new HashSet<>();
        for (MimeMessage message : mail.getReceivedMessages()) {
            Arrays.stream(message.getAllRecipients()).forEach(address -> mailed.add(address.toString()));
        }
        assertEquals(Set.of("ops@localhost", "lead@localhost"), mailed);
    }

    @Test
    void aJobThatThrowsIsRecordedAsAnErrorAndNotAsASuccess() throws Exception {
        // without a module the job invoker throws before it sets any execute status
        Map<String, Object> unrouted = schedule("job-unrouted", "1", new HashMap<>(Map.of("name", "unrouted")));
        // Without module_name the run fails before any execute status is set. The run record and
        // the schedule's recent_status must both read "error", with last_success_time left null.
        unrouted.remove("module_name");
        unrouted.put("assign_time", in(3, "yyyyMMdd HHmmss"));
        assertEquals(true, add(unrouted));

        assertEquals("error", awaitRecord("job-unrouted")[0]);
        try (Connection c = DriverManager.getConnection(DB + "dap_sched_test", "root", "");
             PreparedStatement query = c.prepareStatement("SELECT recent_status, last_success_time FROM dw_schedule WHERE schedule_id = ?")) {
            query.setString(1, "job-unrouted");
            try (ResultSet row = query.executeQuery()) {
                assertTrue(row.next());
                assertEquals("error", row.getString(1));
                assertNull(row.getTimestamp(2));
            }
        }
    }

    @Test
    void contactsOfTheStateShareOneMail() throws Exception {
        // sendEmail is called directly with three contacts, mail types 1, 2 and 3, whose
        // send_condition equals the state passed. GreenMail keeps one received message per
        // delivered address, so one mail to three addresses counts as 3.
        DWScheduleMailUtils.sendEmail(DWScheduleCastUtils.convertToScheduleContactList(Arrays.asList(
                new HashMap<>(Map.of("receiver_email", "to@localhost", "mail_type", "1", "mail_subject", "report ready",
                        "mail_content", "the report is ready", "send_condition", "completed")),
                new HashMap<>(Map.of("receiver_email", "copy@localhost", "mail_type", "2", "mail_subject", "report ready",
                        "mail_content", "the report is ready", "send_condition", "completed")),
                new HashMap<>(Map.of("receiver_email", "hidden@localhost", "mail_type", "3", "mail_subject", "report ready",
                        "mail_content", "the report is ready", "send_condition", "completed")))), "completed");
        // one mail, delivered once to each of its three addresses
        long delivered = Arrays.stream(mail.getReceivedMessages()).filter(message -> {
            try {
                return "report ready".equals(message.getSubject());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).count();
        // Mailboxes are purged before the assertion, so these mails are gone even if the count
        // fails; otherwise the first test's check of the first received subject could pick up one
        // of them.
        mail.purgeEmailFromAllMailboxes();
        assertEquals(3, delivered);
    }

    @Test
    void cronAndRecurrenceRuleSchedulesFireAPausedOneDoesNot() throws Exception {
        // "H,m,s" yields the hour, minute and second four seconds ahead, such as 9,5,7, which is
        // the form the type "2" time field takes.
        String time = in(4, "H,m,s");
        Map<String, Object> cron = schedule("job-cron", "2", new HashMap<>(Map.of("name", "cron")));
        cron.put("time", time);
        Map<String, Object> rrule = schedule("job-rrule", "4", new HashMap<>(Map.of("name", "rrule")));
        rrule.put("start_time", in(4, "yyyy-MM-dd HH:mm:ss"));
        rrule.put("minutely", 1);
        rrule.put("repeat_count", 1);
        Map<String, Object> paused = schedule("job-paused", "2", new HashMap<>(Map.of("name", "paused")));
        paused.put("time", time);
        Map<String, Object> again = schedule("job-again", "1", new HashMap<>(Map.of("name", "again")));
        again.put("assign_time", in(4, "yyyyMMdd HHmmss"));
        add(cron);
        add(rrule);
        add(paused);
        add(again);
        // job-paused and job-again are both disabled, then job-again alone is re-enabled before
        // its fire time, so it must still run and job-paused must not.
        scheduleContext.setScheduleStatus("N", Arrays.asList("job-paused", "job-again"));
        scheduleContext.setScheduleStatus("Y", Collections.singletonList("job-again"));

        assertEquals("completed", awaitRecord("job-cron")[0]);
        assertEquals("completed", awaitRecord("job-rrule")[0]);
        assertEquals("done again", awaitRecord("job-again")[1]);
        // An unknown schedule id is rejected with DWBusinessException code 15001 and a message
        // naming the id.
        DWBusinessException unknown = assertThrows(DWBusinessException.class,
                () -> scheduleContext.setScheduleStatus("N", Collections.singletonList("job-none")));
        assertEquals("15001", unknown.getErrorCode());
        assertEquals("Schedule job-none does not exist.", unknown.getMessage());
        // The 2 second sleep comes after the other three runs finished, so job-paused's fire time,
        // four seconds after setup, has surely passed before checking that it left no record and
        // no call.
        Thread.sleep(2000);
        assertNull(record("job-paused"));
        assertTrue(ScheduleDemoJobService.CALLS.stream().noneMatch(call -> "paused".equals(call.get("name"))));
    }
}
