package com.drarenor.app.service;

import com.google.gson.Gson;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 提供父線程ThreadLocal資訊給子線程的中介類別
 */
@Deprecated
public class DWInheritableThreadLocal<T> extends InheritableThreadLocal<T> {

	private static Log log = LogFactory.getLog(DWInheritableThreadLocal.class);

	/**
	 * Runs on the parent thread when a child thread is created, so the child gets its own copy
	 * rather than sharing the parent's object reference.
	 */
	@Override
	protected T childValue(T parentValue){

		if (parentValue == null){
			return null;
		}

		T cloneValue = null;

		try {
			// 透過JSON Object Serial/Deserialized 目的為解決Reference Object Type如何放入InheritableThreadLocal
			// Issues : 若該物件具有transient 之 modifier type 可能無法使用此方式子線程clone content
			Gson gson = new Gson();
			String json = gson.toJson(parentValue);
			// The copy takes the runtime class of the parent value, so subclasses keep their type.
			cloneValue = (T) gson.fromJson(json, parentValue.getClass());
		} catch (Exception e){
			// On failure the child shares the parent's reference.
			log.error("DWInheritableThreadLocal get child value failed! return parentValue",e);

			// 若clone content 失敗 則return parent content
			return parentValue;
		}

		return cloneValue;
	}

}
