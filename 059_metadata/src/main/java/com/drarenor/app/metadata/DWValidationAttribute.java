/*
 * Base for named attributes that check a value against a field and declare
 * DWValidationFailedException for failures.
 */
package com.drarenor.app.metadata;

import com.drarenor.app.metadata.exceptions.DWValidationFailedException;

public abstract class DWValidationAttribute extends DWNamedAttribute
{
	protected DWValidationAttribute(String name) {
		super(name);
	}
	
	public abstract Object validate(DWField field, Object value) throws DWValidationFailedException;
}
