/*
 * Writes one properties file for each of four layers under a temp root, with each higher layer
 * defining fewer keys. It then points user.dir at that root and installs a ConfigPool backed by
 * local files. The test checks that each key resolves from the highest layer that defines it, both
 * through a single lookup and through the merged Properties.
 */
package com.drarenor.app.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Layered settings: customization over industry over application over platform.
 * (Each test class runs in its own JVM, so the working folder can be set before DWPathUtils loads.)
 */
class DWApplicationConfigUtilsTest {

    /**
     * Static, because the BeforeAll method that fills it is static.
     */
    @TempDir
    static Path root;

    @BeforeAll
    static void layers() throws Exception {
        // Worked keys: k1 is in all four layers, k2 in three, k3 in two and k4 only in platform,
        // so each layer wins exactly one key. k5 is in none.
        write("platform/conf/platform.properties", "k1=platform\nk2=platform\nk3=platform\nk4=platform\n");
        write("application/conf/application.properties", "k1=application\nk2=application\nk3=application\n");
        write("application/industry/conf/application.properties", "k1=industry\nk2=industry\n");
        write("application/customization/conf/application.properties", "k1=customization\n");
        // This is set before the pool is built, so the conf paths it resolves fall under the temp
        // root.
        System.setProperty("user.dir", root.toString());
        // setInstance makes the static DWApplicationConfigUtils methods read through this pool.
        ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
    }

    private static void write(String path, String content) throws Exception {
        // Creates the parent folders first, because writeString does not create them.
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), content);
    }

    @Test
    void higherLayerWins() {
        assertEquals("customization", DWApplicationConfigUtils.getProperty("k1"));
        assertEquals("industry", DWApplicationConfigUtils.getProperty("k2"));
        assertEquals("application", DWApplicationConfigUtils.getProperty("k3"));
        assertEquals("platform", DWApplicationConfigUtils.getProperty("k4"));
        // A key that no layer defines gives null, not an empty string.
        assertNull(DWApplicationConfigUtils.getProperty("k5"));
        assertEquals("customization", DWApplicationConfigUtils.getProperties().getProperty("k1"));
        assertEquals("industry", DWApplicationConfigUtils.getProperties().getProperty("k2"));
    }
}
