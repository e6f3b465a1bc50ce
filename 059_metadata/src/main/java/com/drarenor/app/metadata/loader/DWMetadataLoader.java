package com.drarenor.app.metadata.loader;

import com.drarenor.app.metadata.DWMetadata;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Builds the metadata of one type by name; registered with {@link DWMetadataLoaderManager}.
 *
 * @param <T> the metadata type, taken from the subclass declaration (e.g.
 *            {@code extends DWMetadataLoader<DWRdbmsMetadata>})
 */
public abstract class DWMetadataLoader<T extends DWMetadata<?>> {

	/**
	 * Reads T from the direct superclass only: a raw subclass, one declared with a type variable,
	 * or one two levels down yields null or that intermediate class's first type argument.
	 */
	public Class<?> getMetadataType() {
		Type type = this.getClass().getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
			// A parameterized argument such as List<X> is not a Class and also gives null.
			if (argument instanceof Class) {
				return (Class<?>) argument;
			}
		}
		return null;
	}

	/**
	 * @throws com.drarenor.app.metadata.exceptions.DWMetadataNotFoundException when there is no
	 *             metadata of that name
	 */
	public abstract T load(String name);
}
