/*
 * Serializable Lombok data holder pairing an app's module name before and after renaming with its
 * root directory, DAP info path and source app.
 */
package com.drarenor.app.merge.pojo;

import java.io.Serializable;
import java.nio.file.Path;

import lombok.Data;

@Data
public class AppModuleNameInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String iamApToken;
    private String rootDir;
    private String originalModuleName;
    private String renamedModuleName;

    private Path dapInfoPath;
    private SourceAppInfo sourceAppInfo;
}
