// Stand-in for the maker's DMC SDK (com.drarenor.dmc.sdk): uploads one document and reports its progress.
package com.drarenor.dmc.sdk.service.upload;

public interface IGeneralDocumentUploader {

    /** Sends the document; failures throw. */
    IGeneralDocumentUploader upload() throws Exception;

    /** Calls the listener when the upload is complete (at once if it already is). */
    IGeneralDocumentUploader onCompleted(ProgressListener listener);

    interface ProgressListener {
        void onProgress(ProgressEventArgs eventArgs);
    }

    class ProgressEventArgs {
        private final double percentage;
        private final String fileId;

        public ProgressEventArgs(double percentage, String fileId) {
            this.percentage = percentage;
            this.fileId = fileId;
        }

        /** 1.0 when complete. */
        public double getPercentage() { return percentage; }

        public String getFileId() { return fileId; }
    }
}
