/*
 * Rewrites configuration files in place, swapping each @name@ token for the value of the matching
 * environment variable. main opens an append-mode log, then picks a path: an argument check in
 * sedMode, a standalone Tomcat pass over each webapp, or a single replacerMode run with the
 * command-line arguments. replacerMode validates its arguments, resolves the target path, builds
 * the token map with getEnvironmentVariableMap, collects files with getTargetFileList and rewrites
 * them in replaceConfigVariableValue. Every log helper writes to both standard output and the
 * shared static log stream, which main must open before any of them run and closes at the end.
 */
package com.drarenor.resource.simplified.utils;

import com.drarenor.resource.simplified.utils.replacer.DWDapReplacementListProvider;
import com.drarenor.resource.simplified.utils.replacer.DWMiddlewareReplacementListProvider;
import com.drarenor.resource.simplified.utils.replacer.DWReplacementContext;
import com.drarenor.resource.simplified.utils.replacer.DWReplacementListProvider;
import com.drarenor.resource.simplified.utils.replacer.DWTomcatWebappReplacementContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds only static state; the log stream field is shared by every log call in the class.
 */
public class DWSimplifiedRuntimeConfigValueReplacer {
    /**
     * A relative name, so the log file lands in the process's working directory; logLogInfo prints
     * its absolute path.
     */
    private static String logName = "config-replacer.log";
    private static File logFile = new File(logName);
    /**
     * Null until main opens it; log writes to it on every call, so it must be opened before any
     * log helper runs.
     */
    private static FileOutputStream logOutputStream = null;

    /**
     * Picks the mode from the first argument and the runningInStandaloneTomcat system property; an
     * exception from any mode is logged as a stack trace rather than propagated, and the log
     * stream is closed in the finally block.
     */
    public static void main(String[] args) throws Exception {
        try {
            // createNewFile does nothing when the file already exists, and the stream opens with
            // append set to true, so successive runs add to one log.
            logFile.createNewFile();
            logOutputStream = new FileOutputStream(logFile, true);

            logStartProgress();
            logLogInfo();

            if (args != null && args.length > 0 && Objects.equals("sedMode", args[0])) {
                sedMode(args);
            } else {
                // Boolean.parseBoolean returns false for a missing property, so the plain replacer
                // is the default when nothing is set.
                boolean runningInStandaloneTomcat = Boolean.parseBoolean(System.getProperty("runningInStandaloneTomcat"));
                if (runningInStandaloneTomcat) {
                    replacerInTomcatMode(args);
                } else {
                    // Plain mode uses a base context; its arguments and customBaseDir decide how
                    // replacerMode finds the target.
                    DWReplacementContext context = new DWReplacementContext();
                    context.setArguments(args);

                    replacerMode(context);
                }
            }

            logCompletedProgress();
        } catch (Exception e) {
            logError(e);
        } finally {
            logOutputStream.close();
        }
    }


    private static Map<String, String> getEnvironmentVariableMap(DWReplacementContext context) throws IOException {
        logCaption("Environment Variables");
        Map<String, String> envVariables = System.getenv();

        // For a Tomcat webapp, only variables prefixed with the upper-cased folder name (hyphens
        // turned into underscores) are kept, with the prefix stripped, so folder my-app reads
        // MY_APP_server_port as server_port.
        if (context instanceof DWTomcatWebappReplacementContext) {
            String appId = ((DWTomcatWebappReplacementContext) context).getAppFolder().getName();

            appId = appId.replace("-", "_");
            appId = appId.toUpperCase();
            String prefix = appId + "_";
            logInfo(String.format("*** variable name prefix: %s ***", prefix));

            envVariables = envVariables.entrySet().stream()
                    .filter(e -> e.getKey().startsWith(prefix))
                    .collect(Collectors.toMap(
                            e -> e.getKey().substring(prefix.length()),
                            Map.Entry::getValue
                    ));

            // The derived id is added as an ordinary entry, so it passes through the same renaming
            // and becomes the token @dap-tomcat-webapp-name@.
            envVariables.put("dap-tomcat-webapp-name", appId);
        }

        // skip spring_redis_password if spring.redis.password also exists, so spring.redis.password is the one used
        boolean skip_spring_redis_password = false;
        // Both spellings rename to the token @spring.redis.password@, so without this skip the
        // value kept would depend on map iteration order.
        if (envVariables.containsKey("spring.redis.password") && envVariables.containsKey("spring_redis_password")) {
            skip_spring_redis_password = true;
        }

        Map<String, String> realEnvVariables = new HashMap<>();
        Map<String, String> beforeReplaceEnvVariableNameMap = new HashMap<>();
        // count numbers the log lines across both loops, so the second loop continues the first
        // loop's numbering.
        int count = 0;

        for(Map.Entry<String, String> sourceEnvVariable : envVariables.entrySet()) {
            ++count;
            String realEnvVariableName = sourceEnvVariable.getKey();

            //1.Replace characters: '_' stands for '.', 'DH' stands for '-'
            // if skip_spring_redis_password is true then ignore it
            if (realEnvVariableName.equals("spring_redis_password") && skip_spring_redis_password) {
                continue;
            }
            // Only names that contained '_' are remembered, since only they also get a token under
            // their original spelling later.
            boolean recordOldVariableName = false;
            if (realEnvVariableName.contains("_")) {
                realEnvVariableName = realEnvVariableName.replaceAll("_", ".");
                recordOldVariableName = true;
            }
            // Runs after the '_' step, so JAVADHOPTS becomes JAVA-OPTS and the resulting token is
            // @JAVA-OPTS@.
            if (realEnvVariableName.contains("DH")) {
                realEnvVariableName = realEnvVariableName.replaceAll("DH", "-");
            }

            //2.Log variable
            String envVarInfo = String.format("%03d.[ %s ]", count, realEnvVariableName);
            // The original name is shown only when renaming changed it.
            if (!Objects.equals(sourceEnvVariable.getKey(), realEnvVariableName)) {
                envVarInfo += " <-" + sourceEnvVariable.getKey();
            }

            String realEnvVariableValue = sourceEnvVariable.getValue();
            if (realEnvVariableValue.contains("@space@")) {
                realEnvVariableValue = realEnvVariableValue.replaceAll("@space@", " ");
            }

            // The value itself never reaches the log; only whether @space@ substitution changed
            // it.
            envVarInfo += " = [ ****** ]";
            if (!Objects.equals(sourceEnvVariable.getValue(), realEnvVariableValue)) {
                envVarInfo += " <- @space@ replaced";
            }

            // Keys carry the surrounding @ signs so file lines can be searched for the whole token
            // directly; if two variables rename to the same token, the one seen later in iteration
            // wins.
            String variableNameToken = "@" + realEnvVariableName + "@";
            realEnvVariables.put(variableNameToken, realEnvVariableValue);

            // Maps the original name to its new token so the second loop can copy the value
            // across.
            if (recordOldVariableName) {
                beforeReplaceEnvVariableNameMap.put(sourceEnvVariable.getKey(), variableNameToken);
            }

            logInfo(envVarInfo);
        }

        //Output the list of keys that contain the '_' valued environment variables that have been matched
        if (beforeReplaceEnvVariableNameMap.size() > 0) {
            logInfo("VVV Variable Contains '_' List VVV");

            for (Map.Entry<String, String> item : beforeReplaceEnvVariableNameMap.entrySet()) {
                if (!realEnvVariables.containsKey(item.getKey())) {
                    ++count;

                    String key = item.getKey(); //use origin variable name
                    String value = realEnvVariables.get(item.getValue()); //find new variable name to get value

                    String envVarInfo = String.format("%03d.[ %s ]", count, key);
                    envVarInfo += " = [ ****** ]";
                    // The value is fetched through the renamed token, so the original spelling and
                    // the renamed one resolve to the same text.
                    realEnvVariables.put("@" + key + "@", value);  //add new variable name with origin variable name but value is same as old variable named before
                    logInfo(envVarInfo);
                }
            }

            logInfo("^^^ Variable Contains '_' List ^^^");
        }

        logLineSeparator();
        return realEnvVariables;
    }

    /**
     * Walks a directory recursively and keeps every regular file whose name ends with '.' plus the
     * extension and is not in the exclude list; a single file is checked against the same two
     * rules. Exclusion compares bare file names, so an excluded name matches in any subdirectory.
     * With extension yml, app.yml is kept and app.yml.bak is not.
     */
    private static List<File> getTargetFileList(File file, String fileExtension, List<String> excludeFileNameList) throws IOException {
        logCaption("File List");
        List<File> replaceTargetList = new ArrayList<>();
        if (file.isDirectory()) {
            // Files.walk holds directory handles open, so the stream is closed through
            // try-with-resources.
            try (Stream<Path> pathStream = Files.walk(Paths.get(file.getAbsolutePath()))) {
                replaceTargetList = pathStream //Collect all matched files
                        .filter(f -> {
                            File currentFile = f.toFile();
                            return currentFile.isFile() && currentFile.getName().endsWith("." + fileExtension)
                                    && !excludeFileNameList.contains(currentFile.getName());
                        })
                        .map(f -> f.toFile())
                        .collect(Collectors.toList());
            }
        } else {
            if (file.getName().endsWith("." + fileExtension) &&
                    !excludeFileNameList.contains(file.getName())) {

                replaceTargetList.add(file);
            }
        }

        if (replaceTargetList.size() > 0) {
            List<String> candidateList = replaceTargetList
                    .stream()
                    .map(f -> f.getName())
                    .collect(Collectors.toList());
            // Only names are logged, one per line, so the same name found in two directories
            // appears twice.
            logInfo(String.join(System.lineSeparator(), candidateList));
        } else {
            logWarning("There is no any config file need to replace!");
        }

        logLineSeparator();
        return replaceTargetList;
    }

    /**
     * Reads each file as UTF-8 lines, replaces every occurrence of every token in each line, and
     * writes the file back only when at least one token was found. A failure on one file is logged
     * and the loop moves on to the next file.
     */
    private static void replaceConfigVariableValue(List<File> fileList, String fileExtension,
                                                   Map<String, String> envVarMap) throws IOException {
        if (fileList.isEmpty()) return;

        logCaption("Replacement Progress");

        boolean updateFile = false;
        boolean existVariables = false;
        List<String> replacedLineList = new ArrayList<>();

        int i = 0;
        for (File targetFile : fileList) {

            ++i;
            logInfo(i + "." + targetFile.getName() + " - " + targetFile.getPath());

            // Reset per file so one file's matches never cause the next file to be rewritten.
            updateFile = false;
            replacedLineList.clear();

            try {
                // find the content need to be update
                List<String> fileContent = Files.readAllLines(Paths.get(targetFile.getAbsolutePath()),
                        StandardCharsets.UTF_8);

                for (int j = 0; j < fileContent.size(); j++) {

                    //for each variables, get the correct value name then use it to replace
                    existVariables = false;
                    String singleLine = fileContent.get(j);

                    // Tokens are applied one after another to the already-replaced line, so a
                    // value that itself contains another token can be replaced again, depending on
                    // map order.
                    for (Map.Entry<String, String> item : envVarMap.entrySet()) {
                        if (singleLine.contains(item.getKey())) {  //replace variable name with environment value
                            updateFile = true;
                            existVariables = true;

                            String itemValue = item.getValue();
                            itemValue = Matcher.quoteReplacement(itemValue);
                            //replace all variables happens in the same line
                            //java.lang.IllegalArgumentException: Illegal group reference
                            //use Matcher.quoteReplacement to take $ 's character out, treat it as ordinary characters
                            String replacedLine =
                                    singleLine.replaceAll(Pattern.quote(item.getKey()), itemValue);

                            // Logs the token together with the line as it stood before any
                            // replacement in this pass.
                            logInfo("   >>>" + item.getKey() + " <- " + fileContent.get(j));
                            singleLine = replacedLine;
                        }
                    }

                    if (existVariables) //if satisfy, make the replacement about the file content
                    {
                        // Only the in-memory list changes here; the disk is untouched until every
                        // line is done.
                        fileContent.set(j, singleLine);
                    }
                }

                //if replacement is completed
                if (updateFile) {
                    logInfo("...New Content Write to file...");
                    // The file is read and written as UTF-8.
                    // Every line is rewritten with the platform separator, so line endings become
                    // uniform and the file always ends with a separator.
                    try (Writer inputFile = new OutputStreamWriter(new FileOutputStream(targetFile), StandardCharsets.UTF_8)) {
                        for (String line : fileContent) {
                            inputFile.write(line + System.lineSeparator());
                        }
                    }
                    logInfo("...Replacement is completed!");
                } else {
                    logInfo("...Nothing to replace...");
                }
            } catch (Exception e) {
                logError(e);
            }
        }

        logLineSeparator();
    }

    /** Standalone Tomcat is running because runningInStandaloneTomcat equals true in system properties
     *  -DrunningInStandaloneTomcat=true
     */
    private static void replacerInTomcatMode(String[] args) throws IOException {
        /** system properties
         * tomcatLocation - full path of the Tomcat installation on that node, for example: -DtomcatLocation=/path/to/tomcat */
        logInfo("*****VVV Standalone Tomcat web application config value replacer VVV*****");

        // The webapps folder comes from tomcatLocation when it is set, otherwise from the working
        // directory, which must itself be named webapps (case-insensitive); either failure logs an
        // error and returns before any app is touched.
        File webAppsFolder = null;

        String assignedTomcatLocation = System.getProperty("tomcatLocation");  //读取系统属性tomcatLocation的数值
        if (assignedTomcatLocation != null && !assignedTomcatLocation.isEmpty()) {
            webAppsFolder = new File(assignedTomcatLocation, "webapps");//将assignedTomcatLocation路径拼接上webapps路径，得到webAppsFolder
            if (!webAppsFolder.exists() || !webAppsFolder.isDirectory()) {
                logError("webapps folder does not exist! -> tomcatLocation = " + assignedTomcatLocation);
                return;
            }
        } else {
            String userDir = System.getProperty("user.dir");//user.dir系统属性为执行程序时的工作目录
            File workingDirectory = new File(userDir);
            if (!workingDirectory.getName().equalsIgnoreCase("webapps")) {//检查当前工作目录是否为webapps，如果是，就继续，不是，就退出
                logError("The replacer tool must be executed within Tomcat’s webapps directory -> execute location = " + workingDirectory);
                return;
            }

            webAppsFolder = workingDirectory;
        }

        // A directory is processed as an exploded app; a .war is extracted into a sibling folder
        // named after it only when that folder is missing, and then that folder is processed;
        // other files are skipped. When both shop.war and folder shop exist, the folder is
        // processed once as a directory and again through the war. listFiles returns null on an
        // I/O error, which skips the loop.
        File[] appCandidates = webAppsFolder.listFiles();  //获取webAppsFolder目录中的文件列表
        if (appCandidates != null) {
            for (File appCandidate : appCandidates) {
                DWTomcatWebappReplacementContext replacementContext = null;
                if (appCandidate.isDirectory()) {
                    logInfo(">> found directory: " + appCandidate.getName());

                    replacementContext = new DWTomcatWebappReplacementContext(appCandidate);
                } else if (appCandidate.getName().endsWith(".war")) {
                    logInfo(">> found war: " + appCandidate.getName());

                    // replace removes every '.war' occurrence, not only the suffix; for shop.war
                    // the folder is webapps/shop.
                    String appName = appCandidate.getName().replace(".war", "");
                    File explodedDir = new File(webAppsFolder, appName);

                    if (!explodedDir.exists()) {
                        logInfo(">> >> extracting war...");
                        extractWar(appCandidate, explodedDir);
                    }

                    replacementContext = new DWTomcatWebappReplacementContext(explodedDir);
                }

                if (replacementContext != null) {
                    processApp(replacementContext);
                }
            }
        }

        logInfo("*****^^^ Standalone Tomcat web application config value replacer ^^^*****");
    }

    private static void extractWar(File warFile, File targetDir) throws IOException {
        // The trailing separator makes the prefix check exact, so a sibling such as shop2 does not
        // count as inside shop.
        String targetDirPath = targetDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(warFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(targetDir, entry.getName());
                // skip entries that would be written outside the target directory
                if (!outFile.getCanonicalPath().startsWith(targetDirPath)) {
                    zis.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Parent folders are created because a file entry can come before its
                    // directory entry, or have none at all.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        // Copies the entry in 4 KB chunks until read reports the end of the entry.
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Asks getReplacementList for argument lists and runs replacerMode once per list on the same
     * context, with the user.dir system property set to the app folder during the runs and the
     * earlier value put back afterwards. An empty list skips the runs and only logs the app's
     * start and end markers.
     */
    private static boolean processApp(DWTomcatWebappReplacementContext context) throws IOException {
        logInfo(String.format("########## VVV APP: %s VVV ##########", context.getAppFolder().getName()));
        List<List<String>> replacementList = getReplacementList(context);
        if (replacementList.size() > 0) {
            String currentUserDir = System.getProperty("user.dir");

            System.setProperty("user.dir", context.getAppFolder().getAbsolutePath());

            for (List<String> args : replacementList) {
                // The context is reused, so each list overwrites the arguments of the previous
                // run.
                context.setArguments(args.toArray(new String[0]));
                replacerMode(context);
            }

            System.setProperty("user.dir", currentUserDir);
        }
        logInfo(String.format("########## ^^^ APP: %s ^^^ ##########", context.getAppFolder().getName()));

        return true;
    }

    /**
     * Providers are tried in the order they were added, and the first whose match accepts the
     * context supplies the lists; later providers are not consulted. No match gives an empty list,
     * which processApp treats as nothing to run.
     */
    private static List<List<String>> getReplacementList(DWTomcatWebappReplacementContext context) throws IOException {
        List<DWReplacementListProvider> providers = new ArrayList<>();
        providers.add(new DWDapReplacementListProvider());
        providers.add(new DWMiddlewareReplacementListProvider(context));

        for (DWReplacementListProvider provider : providers) {
            if (provider.match(context)) {
                return provider.get(context);
            }
        }

        logWarning("...can not found replacement list provider!");
        return Collections.emptyList();
    }

    /**
     * Needs at least the target path and the extension; null or shorter input is logged as an
     * error and returns false, which makes replacerMode stop.
     */
    private static boolean checkAndPrintTitle(String[] args) throws IOException {
        logInfo("- DAP Config File Variables Value Replacer v0.1 -");
        logCaption("Input arguments");

        if (null == args || args.length < 2) {
            logError("Your input args is null or total number is less than two!");
            return false;
        }

        return true;
    }

    /** the mode for docker container or developer use replacer tool
     *  running in docker container or running on developer's computer with the same [ System Variables ] as the docker container.
     *
     */
    private static void replacerMode(DWReplacementContext context) throws IOException {
        // Resolves the target, gathers up to four exclude names, then runs three steps in order:
        // the environment map first, then the file list, then the rewrite. A missing target path
        // stops the run with a warning before any environment or file work.
        String[] args = context.getArguments();

        if(!checkAndPrintTitle(args)) {
            return;
        }

        /** arguments meaning
         * 1: target directory or file path
         * 2: file extension
         * 3: exclude file name 1
         * 4: exclude file name 2
         * 5: exclude file name 3
         * 6: exclude file name 4*/
        String targetPath = args[0];

        File targetPathFile = new File(targetPath);
        String customBaseDir = context.customBaseDir();

        // With a custom base dir, only paths starting with ./ or .\ are rebased onto it: base
        // /opt/app with ./conf gives /opt/app/conf, while conf or /etc/x are resolved as given.
        if (customBaseDir != null && !customBaseDir.isEmpty()) {
            logInfo("0.custom.base.dir = " + customBaseDir);

            //strip a leading ./ or .\ so the path is resolved against the custom base dir
            String removeStartDotSlashPath = targetPath;
            if (removeStartDotSlashPath.startsWith("./") || removeStartDotSlashPath.startsWith(".\\")) {
                removeStartDotSlashPath = removeStartDotSlashPath.substring(2);

                targetPathFile = new File(customBaseDir, removeStartDotSlashPath);
            }
        } else {
            logInfo("0.user.dir = " + System.getProperty("user.dir"));
        }
        // Any path still relative after the branch above is made absolute here.
        targetPathFile = targetPathFile.getAbsoluteFile();

        logInfo("1.Target path = " + targetPath);
        logInfo("   >>> absolute target path = " + targetPathFile.getAbsoluteFile().getAbsolutePath());
        logInfo("   >>> is exist ? = " + targetPathFile.exists());

        //check if the target path exists
        if (!targetPathFile.exists()) {
            logWarning("!Target path is not exists!");
            return;
        }

        //if this is a directory
        if (targetPathFile.isDirectory()) {
            logInfo("   >>> this is a directory!");
        } else {
            logInfo("   >>> this is a file!");
        }

        String fileExtension = args[1];
        logInfo("2.File extension = " + fileExtension);

        List<String> excludeFileNameList = new ArrayList<>();
        // Arguments three to six become exclude names and any beyond the sixth are ignored; args
        // {./conf, yml, a.yml} give the list [a.yml].
        for (int i = 0; i < 4; i++) {
            if (args.length > 2+i) {  //first 2 are the target path & file extension
                excludeFileNameList.add(args[2+i]);
            }
        }
        logInfo("3.Exclude file names = " + excludeFileNameList);

        logLineSeparator();
        Map<String, String> envVarMap = getEnvironmentVariableMap(context);
        List<File> targetFileList = getTargetFileList(targetPathFile, fileExtension, excludeFileNameList);
        replaceConfigVariableValue(targetFileList, fileExtension, envVarMap);
    }

    /**
     * Needs four arguments: the mode word, a regex, a replacement and a file path; fewer logs an
     * error and returns. Otherwise it logs the inputs and whether the path is a regular file.
     */
    private static void sedMode(String[] args) throws IOException {
        logCaption("*** Sed Mode ***");
        logCaption("Input arguments");

        if (args.length < 4) {
            logError("Your input args total number is less than four!");
            return;
        }

        String regex = args[1];
        String replacement = args[2];
        String fileName = args[3];
        File targetFile = new File(fileName);

        logInfo("1.Target file = " + targetFile.getName() + " - " + targetFile.getPath());
        logInfo("   >>> is exist ? = " + targetFile.exists());
        logInfo("   >>> is file ? = " + targetFile.isFile());
        logInfo("2.Regex = [ " + regex + " ]");
        logInfo(String.format("3.Replacement = [ %s ]", replacement));

        if (targetFile.isFile()) {
            logWarning("The function is not implementation yet!");
        } else {
            logError("Your target file is not exist or not a file!");
        }
    }

    public static void logWarning(String log) throws IOException {
        log("WARN", log);
    }

    public static void logInfo(String log) throws IOException {
        log("INFO", log);
    }

    /**
     * The full stack trace is captured as text so it goes out through the same timestamped line as
     * any other error.
     */
    public static void logError(Throwable e) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();

        logError(stackTrace);
    }

    public static void logError(String log) throws IOException {
        log("ERROR", log);
    }

    private static void logLogInfo() throws IOException {
        logLineSeparator();
        logCaption("Log Info");
        logInfo("Replacer Log Location = " + logFile.getAbsolutePath());
        logLineSeparator();
    }

    /**
     * A caption is written as two INFO lines: the name in angle brackets, then a dashed rule.
     */
    private static void logCaption(String caption) throws IOException {
        logInfo(String.format("< %s >", caption));
        logInfo("--------------------------------");
    }

    private static void logLineSeparator() throws IOException {
        log("INFO", "===========================================================");
    }

    private static void logStartProgress() throws IOException {
        logInfo("++++++++++++++++++++ Progress Starting ++++++++++++++++++++");
    }

    private static void logCompletedProgress() throws IOException {
        logInfo("++++++++++++++++++++ Progress Completed ++++++++++++++++++++");
    }

    private static void logStartSpecificAppProgress() throws IOException {
        logInfo("++++++++++++++++++++ Progress Starting ++++++++++++++++++++");
    }

    private static void logCompletedSpecificAppProgress() throws IOException {
        logInfo("++++++++++++++++++++ Progress Completed ++++++++++++++++++++");
    }

    /**
     * Each message gets a millisecond timestamp and a level right-padded into five characters, so
     * INFO prints as [ INFO] and ERROR as [ERROR]. The line goes to standard output and to the log
     * file.
     */
    public static void log(String caption, String log) throws IOException {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and so is not
        // shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String nowString = dateFormat.format(Calendar.getInstance().getTime());

        String message = String.format("%s [%5s] %s%s", nowString, caption, log, System.lineSeparator());

        System.out.print(message);

        // getBytes uses the platform default charset; flushing after every write keeps the file
        // current even if the process stops abruptly.
        logOutputStream.write(message.getBytes());
        logOutputStream.flush();
    }
}
