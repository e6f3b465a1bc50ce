/*
 * Describes one source of a service group: its group name, the URL it was loaded from and its
 * business layer. The URL is turned into a file path to decide whether the source is an extracted
 * directory or an archive, and that answer is computed once per instance. The static helpers then
 * open the same URL as a File for directories or as a JarFile for archives. The toString variants
 * format the layer and the path for log output, optionally adding a layer name.
 */
package com.drarenor.resource.simplified;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.function.Function;
import java.util.jar.JarFile;

public class DWSimplifiedGroupLocationInfo {

    /**
     * Group name.
     */
    private String name;

    /**
     * Group source location.
     */
    private URL url;

    /**
     * Business layer.
     */
    private int businessLayer;

    public String getName() {
        return this.name;
    }

    public DWSimplifiedGroupLocationInfo(String groupName) {
        this.name = groupName;
    }

    public int getBusinessLayer() {
        return businessLayer;
    }

    public void setBusinessLayer(int businessLayer) {
        this.businessLayer = businessLayer;
    }

    public URL getData() {
        return this.url;
    }

    public void setData(URL url) {
        this.url = url;
    }

    /**
     * Null until isClassPath first runs, then reused; a later setData does not reset it, so the
     * directory check reflects the URL held at that first call.
     */
    private Boolean isClassPath = null;

    /**
     * Source is extracted (a directory rather than an archive).
     */
    public boolean isClassPath() throws URISyntaxException {

        if (isClassPath == null) {
            // The URL must be set and must convert to a URI that Paths.get can map to the default
            // file system; a URL that is not a valid URI throws URISyntaxException.
            File targetFile = Paths.get(this.getData().toURI()).toFile();
            isClassPath = targetFile.isDirectory();
        }
        return isClassPath;
    }

    public static File createClassPath(DWSimplifiedGroupLocationInfo groupInfo) throws URISyntaxException {
        return Paths.get(groupInfo.getData().toURI()).toFile();
    }

    public static JarFile createJarFile(DWSimplifiedGroupLocationInfo groupInfo) throws IOException, URISyntaxException {
        // Opens by the decoded URI path, so percent-encoded characters such as spaces become real
        // file name characters; the caller owns the returned JarFile and must close it.
        return new JarFile(groupInfo.getData().toURI().getPath());
    }

    @Override
    public String toString() {
        return toString(null);
    }

    public String toString(Function<Integer, String> layerNameProvider) {

        String layerName = null;

        if (layerNameProvider != null) {
            layerName = layerNameProvider.apply(businessLayer);
        }

        // The layer is padded to two characters; e.g. layer 3 with a provider returning "Custom"
        // gives " 3 - Custom", and a null or empty name gives just " 3".
        String layerDisplayName = (layerName == null || layerName.isEmpty()) ? String.format("%2d", businessLayer) : (String.format("%2d", businessLayer) + " - " + layerName);

        try {
            return "Layer=" + layerDisplayName + ", Uri=" + url.toURI().getPath() + ", Name='" + name;
        } catch (URISyntaxException e) {
            // Used when the URL cannot be converted to a URI, showing the raw URL instead of a
            // decoded path.
            return "Layer=" + layerDisplayName + ", Url=" + url + ", Name='" + name;
        }
    }
}
