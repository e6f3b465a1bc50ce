package com.drarenor.app.service.concurrent;

/**
 * 標記支援非同步執行的服務實作
 */
public interface DWAsyncSupportService {
}
