package com.drarenor.app.dao.filter;

import com.drarenor.app.data.DWDataRow;

/**
 * Chooses the resolver of a configured field name: the marker {@link #PRIMARY_KEY} stands for the
 * table's single numeric primary key, any other name stands for itself.
 */
public final class DWFieldNameResolverFactory {

	public static final String PRIMARY_KEY = "${pk}";

	private static final DWAbstractFieldNameResolver primaryKeyResolver = new DWPrimaryKeyFieldNameResolver();

	private DWFieldNameResolverFactory() {
	}

	public static DWAbstractFieldNameResolver getResolver(String fieldName) {
		// Callers must handle a null resolver for a null name.
		if (fieldName == null) {
			return null;
		}
		// Case-insensitive, so "${PK}" also means the primary key.
		if (PRIMARY_KEY.equalsIgnoreCase(fieldName)) {
			return primaryKeyResolver;
		}
		// A new resolver each call; it ignores the row and always returns the name as given.
		return new DWAbstractFieldNameResolver() {
			@Override
			public String getRealName(DWDataRow dataRow) {
				return fieldName;
			}
		};
	}
}
