// Stand-in for the maker's DMC (document management center) client library (com.drarenor.dap.middleware.dmc): a stored file's description.
package com.drarenor.dap.middleware.dmc.model;

import java.time.LocalDateTime;

public class FileInfo {

    private String id;
    private String fileName;
    private String displayName;
    private String description;
    private String extension;
    private String tenantId;
    private String expireDate;

    public String getId() { return id; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setDescription(String description) { this.description = description; }
    public void setExtension(String extension) { this.extension = extension; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    /** Sent as ISO-8601 local date-time text. */
    public void setExpireDate(LocalDateTime expireDate) { this.expireDate = expireDate == null ? null : expireDate.toString(); }
}
