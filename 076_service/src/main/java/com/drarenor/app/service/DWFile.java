/*
 * Holds a file name and its bytes together, both set once in the constructor, for a service
 * method's file parameter or return value.
 */
package com.drarenor.app.service;

/**
 * 服务方法的文件参数(或回传值): 文件名称与内容
 */
public class DWFile {

    private final String fileName;
    private final byte[] fileByteArray;

    public DWFile(String fileName, byte[] fileByteArray) {
        this.fileName = fileName;
        this.fileByteArray = fileByteArray;
    }

    public String getFileName() {
        return this.fileName;
    }

    public byte[] getFileByteArray() {
        return this.fileByteArray;
    }
}
