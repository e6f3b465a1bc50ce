/*
 * Builds module folders on disk for tests. write creates a file and any missing parent folders.
 * jarClasses packs the files under one package folder of a classes root into lib/<name>.jar.
 * demoModule writes conf/module.properties and conf/spring-module.xml, compiles four Java sources
 * with the running JDK's compiler against the test class path, and packs the compiled classes into
 * lib/demo.jar. The bean's suffix property in the Spring file takes ${demoSuffix}, the one key
 * that module.properties defines.
 */
package com.drarenor.app.event;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: writes a module folder (conf/module.properties, conf/spring-module.xml, lib/demo.jar
 * compiled from source here, so that its classes, a service and a MyBatis mapper, are loaded by the
 * module's own class loader).
 */
public final class ModuleFolders {

    /**
     * Only static helpers; no instances are made.
     */
    private ModuleFolders() {
    }

    public static void write(Path root, String path, String content) throws Exception {
        // Parents are created first because Files.writeString fails when the folder is missing,
        // and paths such as "conf/module.properties" carry subfolders; an existing file is
        // overwritten.
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), content);
    }

    /** Writes lib/<name>.jar of a module with the classes of one package folder under a classes root. */
    public static void jarClasses(Path module, String name, Path classesRoot, String packageFolder) throws Exception {
        Files.createDirectories(module.resolve("lib"));
        // The walk stream is a resource alongside the jar because Files.walk keeps directory
        // handles open until it is closed.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(module.resolve("lib/" + name + ".jar")));
                java.util.stream.Stream<Path> files = Files.walk(classesRoot.resolve(packageFolder))) {
            // A Stream is not Iterable, so its iterator method reference is cast to Iterable to
            // let for-each walk it; directories are filtered out because only files become
            // entries.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are taken relative to classesRoot, so the package path stays:
                // classesRoot/demo/mapper/DemoNote.class becomes "demo/mapper/DemoNote.class",
                // with separators turned into '/' as jar entries need on every OS.
                jar.putNextEntry(new JarEntry(classesRoot.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
                jar.closeEntry();
            }
        }
    }

    public static void demoModule(Path module) throws Exception {
        write(module, "conf/module.properties", "demoSuffix=!\n");
        write(module, "conf/spring-module.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\">"
                + "<bean id=\"DemoService\" class=\"demo.DemoService\"><property name=\"suffix\" value=\"${demoSuffix}\"/></bean></beans>");
        // Sources go into a fresh temporary folder laid out by package, demo/ and demo/mapper/,
        // matching their package declarations.
        Path src = Files.createTempDirectory("demo-src");
        write(src, "demo/IDemoService.java", "package demo; public interface IDemoService extends com.drarenor.app.service.DWService {"
                + " @com.drarenor.app.service.AllowAnonymous String hello(String name);"
                + " @com.drarenor.app.service.AllowAnonymous int count(); }");
        // count increments calls on each real execution and carries the two caching annotations,
        // so a caller can tell a cached result from a fresh one; hello appends the injected
        // suffix.
        write(src, "demo/DemoService.java", "package demo; public class DemoService implements IDemoService {"
                + " private String suffix; public void setSuffix(String suffix) { this.suffix = suffix; }"
                + " public String hello(String name) { return \"hello \" + name + suffix; }"
                + " private int calls;"
                + " @org.springframework.cache.annotation.Cacheable(cacheNames = \"dwapiplatform\", keyGenerator = \"dwCacheKeyGenerator\")"
                + " @com.drarenor.app.cache.DWCacheable(\"demo_{appId}\") public int count() { return ++calls; } }");
        write(src, "demo/mapper/DemoNote.java", "package demo.mapper; @com.baomidou.mybatisplus.annotation.TableName(\"demo_note\")"
                + " public class DemoNote { @com.baomidou.mybatisplus.annotation.TableId public Long id; public String text;"
                + " public DemoNote() { } public DemoNote(Long id, String text) { this.id = id; this.text = text; }"
                + " public String toString() { return text; } }");
        write(src, "demo/mapper/DemoNoteMapper.java",
                "package demo.mapper; public interface DemoNoteMapper extends com.baomidou.mybatisplus.core.mapper.BaseMapper<DemoNote> { }");
        Path classes = Files.createTempDirectory("demo-classes");
        // -parameters records parameter names in the class files for reflection, and the test
        // class path lets DWService, the annotations and the MyBatis-Plus types resolve.
        List<String> args = new ArrayList<>(List.of("-parameters", "-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
        args.add(src.resolve("demo/IDemoService.java").toString());
        args.add(src.resolve("demo/DemoService.java").toString());
        args.add(src.resolve("demo/mapper/DemoNote.java").toString());
        args.add(src.resolve("demo/mapper/DemoNoteMapper.java").toString());
        // With null streams the compiler uses the standard console streams; a nonzero result means
        // the sources did not compile.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("module source did not compile");
        }
        Files.createDirectories(module.resolve("lib"));
        // Only the four classes named below are copied, by a fixed list rather than a folder walk.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(module.resolve("lib/demo.jar")))) {
            // the mapper's folder has its entry, as in a built jar, so that a package scan finds it
            jar.putNextEntry(new JarEntry("demo/mapper/"));
            for (String name : new String[] {"demo/IDemoService.class", "demo/DemoService.class", "demo/mapper/DemoNote.class",
                    "demo/mapper/DemoNoteMapper.class"}) {
                jar.putNextEntry(new JarEntry(name));
                // Entry names use '/', while the compiled file is looked up with the platform's
                // separator.
                jar.write(Files.readAllBytes(classes.resolve(name.replace('/', File.separatorChar))));
                jar.closeEntry();
            }
        }
    }
}
