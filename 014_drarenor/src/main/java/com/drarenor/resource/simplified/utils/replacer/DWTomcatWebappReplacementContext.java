/*
 * Holds the webapp folder, which must not be null. Providers resolve their templates against it,
 * and its absolute path serves as the custom base directory.
 */
package com.drarenor.resource.simplified.utils.replacer;

import java.io.File;
import java.util.Objects;

public class DWTomcatWebappReplacementContext extends DWReplacementContext {

    private File appFolder = null;

    public File getAppFolder() {
        return appFolder;
    }

    public DWTomcatWebappReplacementContext(File appFolder) {
        Objects.requireNonNull(appFolder);
        this.appFolder = appFolder;
    }

    @Override
    public String customBaseDir() {
        return appFolder.getAbsolutePath();
    }

}
