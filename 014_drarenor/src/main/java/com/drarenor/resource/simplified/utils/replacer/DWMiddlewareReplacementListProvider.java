/*
 * Finds a middleware template script outside the webapp folder. It starts from the parent of the
 * app folder, goes up one more level, and then into bin. The path is fixed once, at construction.
 */
package com.drarenor.resource.simplified.utils.replacer;

import java.io.File;
import java.io.IOException;

public class DWMiddlewareReplacementListProvider extends DWReplacementListProvider {

    private String templateLocation = null;

    @Override
    public String getTemplateLocation() {
        return templateLocation;
    }

    /**
     * Making the file canonical removes the '..' segment. If that fails with an IOException, the
     * plain absolute path is kept, so the location is never null.
     */
    public DWMiddlewareReplacementListProvider(DWTomcatWebappReplacementContext context) {
        File tomcatFolder = context.getAppFolder().getParentFile();
        File templateFile = new File(tomcatFolder, "../bin/drarenor/replace-template/middleware.sh");
        try {
            this.templateLocation = templateFile.getCanonicalFile().getAbsolutePath();
        } catch (IOException e) {
            this.templateLocation = templateFile.getAbsolutePath();
        }
    }

    /**
     * This overrides the base lookup, which would join the path onto the app folder. Here the
     * stored absolute path is used as it is.
     */
    @Override
    public File getTemplateLocationFile(DWTomcatWebappReplacementContext context) {
        File templateShFile = new File(this.getTemplateLocation());
        if (templateShFile.exists()) {
            return templateShFile;
        }
        return null;
    }

}
