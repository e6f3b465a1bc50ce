/*
 * Stand-in for the io.xjar library: a URL handler for the resources of a class loader whose jars
 * may hold encrypted entries. The entries listed in the loader's XJAR-INF/INDEXES.IDX files (one
 * entry name a line) are decrypted when read; every other entry is read as it is.
 */
package io.xjar.jar;

import io.xjar.XConstants;
import io.xjar.XDecryptor;
import io.xjar.XEncryptor;
import io.xjar.key.XKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class XJarURLHandler extends URLStreamHandler implements XConstants {

    private final XDecryptor xDecryptor;
    private final XKey xKey;
    private final Set<String> indexes = new HashSet<>();

    public XJarURLHandler(XDecryptor xDecryptor, XEncryptor xEncryptor, XKey xKey, ClassLoader classLoader) throws Exception {
        this.xDecryptor = xDecryptor;
        this.xKey = xKey;
        for (URL url : Collections.list(classLoader.getResources(XJAR_INF_DIR + XJAR_INF_IDX))) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                reader.lines().map(String::trim).filter(line -> !line.isEmpty()).forEach(indexes::add);
            }
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = new URL(url.toString()).openConnection();
        String file = url.getFile();
        String entry = file.contains("!/") ? file.substring(file.indexOf("!/") + 2) : file;
        if (!indexes.contains(entry)) {
            return connection;
        }
        return new URLConnection(url) {
            @Override
            public void connect() throws IOException {
                connection.connect();
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return xDecryptor.decrypt(xKey, connection.getInputStream());
            }
        };
    }
}
