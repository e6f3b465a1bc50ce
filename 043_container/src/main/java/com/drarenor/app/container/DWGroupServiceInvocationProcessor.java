/*
 * Invocation hooks that point the thread's service-context group name at the called module during
 * a call and then restore a saved group. beforeInvoke saves the current group in a thread-local,
 * or the target module when no group is set. onInvoke sets the target module, and afterInvoke
 * writes the saved value back. One overload set serves header-based calls and the other serves
 * location-based calls.
 */
package com.drarenor.app.container;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceLocationInfo;

public class DWGroupServiceInvocationProcessor implements DWServiceInvocationProcessor {

	/*
	 * 在呼叫方法後執行此動作
	 */
	@Override
	public void afterInvoke(DWMethod method, Object service, DWServiceLocationInfo locationInfo) {
		DWServiceContext.getContext().setGroupName(_currentGroupName.get());
	}

	/*
	 * 在取得服務前執行此動作
	 */
	@Override
	public void beforeInvoke(DWServiceLocationInfo locationInfo) {
		String moduleName = DWServiceContext.getContext().getGroupName();
		// Unlike the header variant, this one only saves the value and leaves the context's group
		// unchanged.
		_currentGroupName.set(moduleName==null?locationInfo.getGroup():moduleName);
	}

	/*
	 * 在取得服務後呼叫方法前執行此動作
	 */
	@Override
	public void onInvoke(DWMethod method, Object service, DWServiceLocationInfo locationInfo) {
		DWServiceContext.getContext().setGroupName(locationInfo.getGroup());
	}

	/*
	 * 在呼叫方法後執行此動作
	 */
	@Override
	public void afterInvoke(DWHeader header, DWMethod method, Object service) {
		DWServiceContext.getContext().setGroupName(_currentGroupName.get());
	}

	/*
	 * 在取得服務前執行此動作
	 */
	@Override
	public void beforeInvoke(DWHeader header, DWMethod method) {
		String groupName = DWServiceContext.getContext().getGroupName();
		// When no group is set, the target module becomes both the context group and the saved
		// value.
		if(groupName == null) groupName = header.getModuleName();
		DWServiceContext.getContext().setGroupName(groupName);
		_currentGroupName.set(groupName);
	}

	/*
	 * 在取得服務後呼叫方法前執行此動作
	 */
	@Override
	public void onInvoke(DWHeader header, DWMethod method, Object service) {
		DWServiceContext.getContext().setGroupName(header.getModuleName());
	}
	
	/**
	 * Holds one saved group per thread, shared by both overload sets.
	 */
	private static ThreadLocal<String> _currentGroupName = new ThreadLocal<String>();

}
