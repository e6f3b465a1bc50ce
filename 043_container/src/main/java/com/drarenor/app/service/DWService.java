package com.drarenor.app.service;

/**
 * 服務介面的標記: 直接繼承本介面的介面即為服務介面
 */
public interface DWService {
}
