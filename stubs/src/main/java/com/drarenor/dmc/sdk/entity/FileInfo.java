// Stand-in for the maker's DMC SDK (com.drarenor.dmc.sdk): the description of a file to store.
package com.drarenor.dmc.sdk.entity;

public class FileInfo {

    private String fileName;
    private String displayName;
    private String description;
    private String extension;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension; }
}
