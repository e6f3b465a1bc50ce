package com.drarenor.app.dao;

/**
 * The upper-case constants map to the same SQL text as their mixed-case replacements, e.g. EQUAL
 * and Equals both give "=".
 */
public enum DWQueryValueOperator{
	/** @deprecated use {@link #Between} instead **/
	@Deprecated
	BETWEEN("between"),
	/** @deprecated use {@link #Equals} instead **/
	@Deprecated
	EQUAL("="),
	/** @deprecated use {@link #Like} instead **/
	@Deprecated
	LIKE("like"),
	/** @deprecated use {@link #In} instead **/
	@Deprecated
	IN("in"),
	/** @deprecated use {@link #NotIn} instead **/
	@Deprecated
	NOTIN("not in"),
	Between("between"),
	Equals("="),
	Like("like"),
	In("in"),
	NotIn("not in"),
	GreaterThan(">"),
	GreaterThanOrEqualTo(">="),
	LessThan("<"),
	LessThanOrEqualTo("<="),
	NotEquals("<>");

	private String value;

	DWQueryValueOperator(final String value){
		this.value=value;
	}

	public String getValue() {
		return this.value;
	}
}
