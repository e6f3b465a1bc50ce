/*
 * Drives MergeApp.main on a temporary workspace of source apps and inspects the output under
 * dap-merged-app. The arguments as used here are two flags, the workspace path and the target
 * appId. The second flag is 0 in the tests that build modular apps and 1 in the one that builds
 * simplified ones. modularApp writes each app's develop tree with markers such as the folder name
 * and appId, so the assertions can tell where merged content came from. readApps builds a MODULAR
 * MergeAppContext for the version checks.
 */
package com.drarenor.app.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.merge.enums.DevModeEnum;
import com.drarenor.app.merge.processor.SourceAppProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MergeAppTest {

    @TempDir
    Path ws;

    private void write(String file, String content) throws IOException {
        Path path = ws.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    private String read(String file) throws IOException {
        // Reads only from the merged output folder.
        return Files.readString(ws.resolve("dap-merged-app").resolve(file));
    }

    private static String pom(String properties, String dependencies) {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>a</artifactId><version>1</version>"
                + "<properties>" + properties + "</properties><dependencies>" + dependencies + "</dependencies></project>";
    }

    private static String gson(String version) {
        // Used with ${g.version} so the dependency's version has to be resolved from the pom's
        // properties.
        return "<dependency><groupId>com.google.code.gson</groupId><artifactId>gson</artifactId><version>" + version + "</version></dependency>";
    }

    /** Modular app: develop/{conf,lang,lib,module/<m>/target/<m>} plus the module and third-party poms. */
    private void modularApp(String dir, String appId, String apiVersion, String gsonVersion) throws IOException {
        String d = dir + "/develop/";
        // shared takes the folder name, so the apps disagree on it; the retry max is the appId's
        // length, so "A01" gives 3 and "BB02" gives 4.
        write(d + "conf/application.properties", "appId=" + appId + "\niamApToken=t-" + appId + "\nshared=" + dir + "\n");
        write(d + "conf/log4j2.xml", "<Configuration><Loggers><Logger name=\"" + dir + "\"/><Root level=\"info\"/></Loggers></Configuration>");
        write(d + "conf/spring-application.xml", "<beans><bean id=\"" + dir + "Bean\" class=\"x\"/><bean id=\"same\" class=\"y\"/></beans>");
        write(d + "conf/service-retry-config.json", "{\"max\":" + appId.length() + ",\"rules\":[\"" + dir + "\"]}");
        write(d + "lang/message.properties", dir + ".title=" + dir + "\n");
        write(d + "lib/" + dir + ".jar", "jar");
        write(d + "module/pom.xml", pom("<api.version>" + apiVersion + "</api.version>", ""));
        write(d + "DWThirdPartyLibrary/pom.xml", pom("<g.version>" + gsonVersion + "</g.version>", gson("${g.version}")));
        // The order module has a pom and built output under target/order, which is where its lib
        // jar lives.
        write(d + "module/order/pom.xml", "<project/>");
        write(d + "module/order/target/order/lib/" + dir + ".jar", "jar");
    }

    @Test
    void mergesModularAppsIntoTheTargetApp() throws Exception {
        modularApp("appA", "A01", "1.0", "2.8.9");
        modularApp("appB", "BB02", "1.0", "2.8.9");
        // Also gives appB a second, escaped key whose merged text must read back as the same
        // characters.
        write("appB/develop/lang/message.properties", "appB.title=appB\nappB.name=\\u4e2d\\u6587\n");
        // draft has only a pom and is asserted absent; commons has only conf/model.json and is
        // asserted copied.
        write("appB/develop/module/draft/pom.xml", "<project/>");
        write("appB/develop/module/commons/conf/model.json", "{}");

        MergeApp.main(new String[]{"1", "0", ws.toString(), "appA"});

        assertTrue(Files.exists(ws.resolve("dap-merged-app/application/module/order/lib/appA.jar")));
        // Both apps have an order module, so appB's copy is renamed with its appId to order_BB02.
        assertTrue(Files.exists(ws.resolve("dap-merged-app/application/module/order_BB02/lib/appB.jar")));
        assertTrue(Files.exists(ws.resolve("dap-merged-app/application/module/commons/conf/model.json")));
        assertFalse(Files.exists(ws.resolve("dap-merged-app/application/module/draft")));
        assertTrue(Files.exists(ws.resolve("dap-merged-app/application/lib/appB.jar")));
        Properties props = new Properties();
        props.load(Files.newBufferedReader(ws.resolve("dap-merged-app/application/conf/application.properties")));
        // Where the apps conflict, the target appA's value is kept.
        assertEquals("appA", props.getProperty("shared"));
        assertEquals("order_BB02,commons", props.getProperty("dap.merged.apps.BB02.modules"));
        assertEquals("t-BB02", props.getProperty("dap.merged.apps.BB02.iamApToken"));
        // lcdp.bm.role is in no input file, so the merge adds it.
        assertEquals("mix", props.getProperty("lcdp.bm.role"));
        assertTrue(read("application/lang/message.properties").contains("appB.title=appB"));
        // appB's merged text is read back when the target's file is merged into it.
        assertTrue(read("application/lang/message.properties").contains("appB.name=\u4e2d\u6587"));
        assertTrue(read("application/conf/log4j2.xml").contains("name=\"appB\""));
        String spring = read("application/conf/spring-application.xml");
        assertTrue(spring.contains("appBBean"));
        // The bean id "same" occurs once in the merged file although both apps define it.
        assertEquals(spring.indexOf("\"same\""), spring.lastIndexOf("\"same\""));
        // The target's retry config is merged first and keeps its conflicting value; arrays are joined.
        String retry = read("application/conf/service-retry-config.json").replaceAll("\\s", "");
        assertTrue(retry.contains("\"max\":3") && retry.contains("[\"appA\",\"appB\"]"), retry);
    }

    @Test
    void mergesSimplifiedAppsByGroup() throws Exception {
        for (String app : new String[]{"appA", "appB"}) {
            // A simplified app lives in <app>/<app>_backend/develop, with its group in dap.info
            // and built files under target.
            String b = app + "/" + app + "_backend/";
            write(b + "develop/conf/application.properties", "appId=" + app + "\niamApToken=t\n");
            write(b + "develop/src/main/resources/META-INF/dap.info", "group.name=sales\n");
            write(b + "develop/target/" + app + "_backend/lang/message.properties", app + "=1\n");
        }

        MergeApp.main(new String[]{"1", "1", ws.toString(), "appA"});

        Properties props = new Properties();
        // In this layout conf sits directly under dap-merged-app, with no application folder.
        props.load(Files.newBufferedReader(ws.resolve("dap-merged-app/conf/application.properties")));
        assertEquals("sales", props.getProperty("dap.merged.apps.appA.modules"));
        // Both apps have group sales; the target keeps "sales" and appB gets "sales_appB".
        assertEquals("sales_appB", props.getProperty("dap.merged.apps.appB.modules"));
        assertTrue(read("lang/message.properties").contains("appB=1"));
    }

    private MergeAppContext readApps() {
        MergeAppContext context = new MergeAppContext(ws.toString(), "appA", MergeAppUtils.getMergedAppPath(ws.toString()));
        context.setDevMode(DevModeEnum.MODULAR);
        context.setAppInfoMap(SourceAppProcessor.readSourceApps(context));
        return context;
    }

    @Test
    void versionChecksFailOnlyWhenAppsDisagree() throws Exception {
        modularApp("appA", "A01", "1.0", "2.8.9");
        modularApp("appB", "B01", "1.0", "2.8.9");
        assertTrue(VersionValidUtil.validDapVersion(readApps()));
        assertTrue(VersionValidUtil.valid3rdPartyVersion(readApps()));

        // Rewriting appB with api 2.0 and gson 2.10.1 replaces its poms, and readApps reads them
        // again on each call.
        modularApp("appB", "B01", "2.0", "2.10.1");
        assertFalse(VersionValidUtil.validDapVersion(readApps()));
        assertFalse(VersionValidUtil.valid3rdPartyVersion(readApps()));
    }

    @ParameterizedTest
    @CsvSource({"'1,0'", "'2,0,WS,appA'", "'1,2,WS,appA'", "'1,0,,appA'", "'1,0,WS,'"})
    void wrongArgumentsStopBeforeAnyStep(String args) throws Exception {
        modularApp("appA", "A01", "1.0", "2.8.9");

        // A limit of -1 keeps trailing empty strings, so "1,0,WS," yields four arguments with an
        // empty last one.
        MergeApp.main(args.replace("WS", ws.toString()).split(",", -1));

        // The test expects no exception; the missing output folder is what shows that no step ran.
        assertFalse(Files.exists(ws.resolve("dap-merged-app")));
    }
}
