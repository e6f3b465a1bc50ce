/*
 * Compiles a one-class program at test time, encrypts its class bytes with xjar's AES encryptor,
 * and packs them with an index entry into a jar. It then runs DWXClassLauncher in a child JVM
 * whose class path is the test class path plus that jar. The program prints the simple name of its
 * own class loader, so the output shows the class was decrypted and loaded by DWXClassLoader with
 * the password given on the command line. A second test calls main in process without the
 * main-class argument and expects it to fail with a fixed message.
 */
package com.drarenor.app.common.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.xjar.XJdkEncryptor;
import io.xjar.XKit;
import io.xjar.key.XKey;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DWXClassLauncherTest {

    @TempDir
    Path dir;

    /** A jar whose only class, demo.Hello, is stored encrypted and listed in XJAR-INF/INDEXES.IDX. */
    private Path encryptedJar(String password) throws Exception {
        // No output folder is given to the compiler, so Hello.class is written next to its source
        // in dir/demo, which is where the next lines read it from.
        Path source = Files.writeString(Files.createDirectories(dir.resolve("demo")).resolve("Hello.java"),
                "package demo; public class Hello { public static void main(String[] a) {"
                        + " System.out.println(\"hello through \" + Hello.class.getClassLoader().getClass().getSimpleName()); } }");
        // A result of 0 means javac compiled the source without errors.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        Path jar = dir.resolve("hello.jar");
        // The launcher must be given this same password to derive the key that decrypts the class.
        XKey key = XKit.key("AES", 128, 128, password);
        // The resources close in reverse order, so the jar is finished and flushed before the path
        // is returned.
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file);
                InputStream in = new XJdkEncryptor("AES").encrypt(key, Files.newInputStream(dir.resolve("demo/Hello.class")))) {
            out.putNextEntry(new JarEntry("demo/Hello.class"));
            in.transferTo(out);
            // The index names each encrypted entry, one per line.
            out.putNextEntry(new JarEntry("XJAR-INF/INDEXES.IDX"));
            out.write("demo/Hello.class\n".getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    @Test
    void runsTheMainClassOfAnEncryptedJar() throws Exception {
        Path jar = encryptedJar("secret");
        // Uses the same Java installation as the test, and passes the main class and password as
        // --xclass options.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + jar,
                DWXClassLauncher.class.getName(), "--xclass.mainclass=demo.Hello", "--xclass.password=secret")
                .redirectErrorStream(true).start();
        // Reads all output before waiting, so the child never blocks on a full pipe. Because
        // stderr is merged in, any failure text would show up in the assertion below.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals("hello through DWXClassLoader", output.trim());
    }

    @Test
    void withoutMainClassArgumentItRefusesToLaunch() {
        // The message must match exactly, including its wording.
        Exception e = assertThrows(Exception.class, () -> DWXClassLauncher.main("--xclass.password=secret"));
        assertEquals("--xclass.mainclass= no defined!", e.getMessage());
    }
}
