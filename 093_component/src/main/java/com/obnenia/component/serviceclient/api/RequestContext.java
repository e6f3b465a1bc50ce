package com.obnenia.component.serviceclient.api;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Carries the request context to another thread: a snapshot (serialized part and the rest), then
 * restore there.
 */
public interface RequestContext {

	void remove();

	/**
	 * The stream holds only the serializable part; restore also needs getNonSerializableData from
	 * the same snapshot.
	 */
	ByteArrayOutputStream cloneAsByteArrayOutputStream() throws Exception;

	Map<String, Object> getNonSerializableData();

	void restore(ByteArrayOutputStream byteArrayOutputStream, Map<String, Object> nonSerializableData) throws Exception;
}
