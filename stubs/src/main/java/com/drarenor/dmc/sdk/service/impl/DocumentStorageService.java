// Stand-in for the maker's DMC SDK (com.drarenor.dmc.sdk): stores documents at the DMC service set in ServerSetting,
// through the DMC client.
package com.drarenor.dmc.sdk.service.impl;

import com.drarenor.dap.middleware.dmc.DMCClientBuilder;
import com.drarenor.dmc.sdk.entity.FileInfo;
import com.drarenor.dmc.sdk.service.IDocumentStorageService;
import com.drarenor.dmc.sdk.service.upload.IGeneralDocumentUploader;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DocumentStorageService implements IDocumentStorageService {

    private static final DocumentStorageService INSTANCE = new DocumentStorageService();

    public static IDocumentStorageService instance() {
        return INSTANCE;
    }

    @Override
    public IGeneralDocumentUploader uploadDocument(String localPath, FileInfo fileInfo) {
        return new Uploader(localPath, fileInfo);
    }

    private static final class Uploader implements IGeneralDocumentUploader {
        private final String localPath;
        private final FileInfo fileInfo;
        private final List<ProgressListener> listeners = new ArrayList<>();
        private ProgressEventArgs completed;

        Uploader(String localPath, FileInfo fileInfo) {
            this.localPath = localPath;
            this.fileInfo = fileInfo;
        }

        @Override
        public synchronized IGeneralDocumentUploader upload() throws Exception {
            com.drarenor.dap.middleware.dmc.model.FileInfo info = new com.drarenor.dap.middleware.dmc.model.FileInfo();
            info.setFileName(fileInfo.getFileName());
            info.setDisplayName(fileInfo.getDisplayName());
            info.setDescription(fileInfo.getDescription());
            info.setExtension(fileInfo.getExtension());
            byte[] bytes = Files.readAllBytes(Paths.get(localPath));
            String fileId = new DMCClientBuilder(false).build().upload(bytes, info).getId();
            completed = new ProgressEventArgs(1.0, fileId);
            listeners.forEach(listener -> listener.onProgress(completed));
            return this;
        }

        @Override
        public synchronized IGeneralDocumentUploader onCompleted(ProgressListener listener) {
            if (completed != null) {
                listener.onProgress(completed);
            } else {
                listeners.add(listener);
            }
            return this;
        }
    }
}
