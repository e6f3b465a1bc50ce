package com.drarenor.app.sql;

import java.util.regex.Pattern;

/**
 * Checks the names that a query info puts into SQL text as they are (select fields, order-by
 * items, condition field names): a name may hold identifiers, dots, functions and aliases, but no
 * quotes, statement separators, comments, comparisons or SQL keywords that start or join
 * statements.
 */
public final class DWFieldRegexUtils {

	/**
	 * Keywords match only as whole words, so "ordered" or "created_by" pass while "a or b" fails.
	 * "=", "<" and ">" are rejected so no comparison can be written into a name.
	 */
	private static final Pattern SQL_INJECTION = Pattern.compile(
			"'|\"|;|--|/\\*|\\*/|#|=|<|>"
					+ "|\\b(select|insert|update|delete|drop|truncate|alter|create|union|exec|execute|sleep|benchmark|or|and|into|grant|shutdown)\\b",
			Pattern.CASE_INSENSITIVE);

	private DWFieldRegexUtils() {
	}

	public static boolean isSQLInjection(String text) {
		// A null name counts as clean.
		return text != null && SQL_INJECTION.matcher(text).find();
	}
}
