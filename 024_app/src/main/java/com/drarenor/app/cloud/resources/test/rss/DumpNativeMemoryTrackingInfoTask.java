/*
 * Timer task that, on each run, writes this JVM's native-memory detail report to a file by
 * shelling out to jcmd. run builds the file name from the current time and the host name, looks up
 * the JVM's own process id, and hands the finished command line to executeCommand. executeCommand
 * runs that line through sh and prints the outcome to standard output. Errors are printed rather
 * than thrown, so run returns normally and later scheduled runs still happen.
 */
package com.drarenor.app.cloud.resources.test.rss;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class DumpNativeMemoryTrackingInfoTask extends TimerTask {

    @Override
    public void run() {

        System.out.println(String.format("[%s] DumpNativeMemoryTrackingInfoTask execute...", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date())));

        // The timestamp has one-second precision, so two runs in the same second on the same host
        // get the same file name, and the second redirect overwrites the first file.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String hostname = getHostName();
        String pid = getProcessId();
        // The path is relative, so the file lands under the process's working directory. The
        // esplog directory must already exist, or the shell redirect fails.
        String filename = String.format("platform/log/esplog/%s_%s.txt", timestamp, hostname);

        // The > redirect is shell syntax, which is why executeCommand runs the line through sh -c
        // instead of passing the arguments directly.
        String jcmdCommand = String.format("jcmd %s VM.native_memory detail > %s", pid, filename);

        executeCommand(jcmdCommand);
    }

    private static String getProcessId() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the text before the first '@' of the runtime name; for a name such as 12345@host
        // this yields 12345.
        return name.split("@")[0];
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            System.out.println("getHostName failed!");
            e.printStackTrace();
        }
        return "unknown_host";  // 如果获取主机名失败，返回一个默认值
    }

    private static void executeCommand(String command) {
        try {
            System.out.println(String.format("[%s] ready to execute command -> %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date()), command));
            // 通过ProcessBuilder执行shell命令
            ProcessBuilder processBuilder = new ProcessBuilder("sh", "-c", command);
            Process process = processBuilder.start();

            // 读取命令输出
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Because of the redirect, jcmd's report goes to the file and this loop normally
            // prints little. Draining stdout before waitFor keeps the child from blocking on a
            // full pipe.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }

            // 等待命令执行完成
            int exitCode = process.waitFor();
            // A non-zero exit from sh covers both jcmd failing and the redirect target being
            // unwritable.
            if (exitCode != 0) {
                System.out.println(String.format("[%s] Error executing jcmd command. Exit code: %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date()), exitCode));
            } else {
                System.out.println(String.format("[%s] memory dump completed successfully.", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date())));
            }
        } catch (IOException | InterruptedException e) {
            System.out.println(String.format("[%s] execute command failed!", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.sss").format(new Date())));
            e.printStackTrace();
        }
    }

}
