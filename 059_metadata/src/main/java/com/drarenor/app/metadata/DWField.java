/*
 * Holds a field name, stored in lowercase, together with the field's own attribute collection; all
 * four attribute methods delegate to that collection.
 */
package com.drarenor.app.metadata;

import java.util.Collection;

public class DWField
{
	private String name;
	private DWAttributeCollection attributes = new DWAttributeCollection();

	/**
	 * Leaves name null; only the String constructor sets it.
	 */
	public DWField()
	{
	}
	public DWField(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException();
		}
		// DWMetadata lowercases the requested name before comparing, so lowercasing here is what
		// makes field lookups match regardless of case.
		this.name = name.toLowerCase();
	}

	public String getName()
	{
		return this.name;
	}

	public void addAttribute(DWAttribute... attributes)
	{
		if (attributes == null)
		{
			throw new IllegalArgumentException("attributes is null!");
		}
		this.attributes.addAttribute(attributes);
	}

	public <T extends DWAttribute> T getAttribute(String name)
	{
		return this.attributes.getAttribute(name);
	}

	public boolean hasAttribute(String name)
	{
		return this.attributes.hasAttribute(name);
	}

	public <T extends DWAttribute> Collection<T> getAttributes(Class<? extends DWAttribute> theClass)
	{
		return this.attributes.getAttributes(theClass);
	}
}
