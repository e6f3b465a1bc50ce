// Stand-in for the maker's DMC SDK (com.drarenor.dmc.sdk): stores documents.
package com.drarenor.dmc.sdk.service;

import com.drarenor.dmc.sdk.entity.FileInfo;
import com.drarenor.dmc.sdk.service.upload.IGeneralDocumentUploader;

public interface IDocumentStorageService {

    /** An uploader for the local file; nothing is sent before its upload() is called. */
    IGeneralDocumentUploader uploadDocument(String localPath, FileInfo fileInfo);
}
