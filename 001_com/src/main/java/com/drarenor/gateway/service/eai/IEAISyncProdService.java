/*
 * Contract for a step that receives a SyncProdServiceVo and returns one.
 */
package com.drarenor.gateway.service.eai;

public interface IEAISyncProdService {

    SyncProdServiceVo execute(SyncProdServiceVo resultDataMap);

}
