package com.drarenor.app.merge.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * One Maven dependency (groupId, artifactId, version) together with the source app that declares it.
 */
@Data
public class MvnDependencyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupId;
    private String artifactId;
    private String version;

    private SourceAppInfo sourceAppInfo;
}
