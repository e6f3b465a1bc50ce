/*
 * Source app variant for simplified mode that also records the location of its backend.
 */
package com.drarenor.app.merge.pojo;

import java.nio.file.Path;

public class SourceSimplifiedAppInfo extends SourceAppInfo {

    private boolean backendNotFound;
    private Path backendPath;

    public SourceSimplifiedAppInfo(String rootDir, boolean isTarget) {
        super(rootDir, isTarget);
    }

    public boolean isBackendNotFound() {
        return backendNotFound;
    }

    public Path getBackendPath() {
        return backendPath;
    }

    /**
     * Setting the path recomputes backendNotFound, so passing null marks the backend as missing;
     * before any call, the flag stays false.
     */
    public void setBackendPath(Path backendPath) {
        this.backendPath = backendPath;
        this.backendNotFound = this.backendPath == null;
    }
}
