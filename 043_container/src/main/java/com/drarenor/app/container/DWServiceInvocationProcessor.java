/*
 * Declares two parallel sets of three hooks, one keyed by location info and one by header and
 * method, so an implementation must provide all six methods even if it uses only one set.
 */
package com.drarenor.app.container;

import com.drarenor.app.service.DWServiceLocationInfo;

/**
 * 服務呼叫的前後處理: 取得服務前(before)、取得服務後呼叫方法前(on)、呼叫方法後(after)
 */
public interface DWServiceInvocationProcessor {

	void beforeInvoke(DWServiceLocationInfo locationInfo);

	void onInvoke(DWMethod method, Object service, DWServiceLocationInfo locationInfo);

	void afterInvoke(DWMethod method, Object service, DWServiceLocationInfo locationInfo);

	void beforeInvoke(DWHeader header, DWMethod method);

	void onInvoke(DWHeader header, DWMethod method, Object service);

	void afterInvoke(DWHeader header, DWMethod method, Object service);
}
