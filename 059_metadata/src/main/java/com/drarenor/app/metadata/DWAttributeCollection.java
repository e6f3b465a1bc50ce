/*
 * Keeps an ordered list of attributes for a field or metadata object, and lets callers append,
 * iterate, filter by runtime class, or look up named attributes by name.
 */
package com.drarenor.app.metadata;

import com.drarenor.app.metadata.exceptions.DWAttributeNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class DWAttributeCollection implements Iterable<DWAttribute>, Serializable
{
	private static final long serialVersionUID = 1L;
	private List<DWAttribute> attributes = new ArrayList<>();

	public DWAttributeCollection()
	{
		this.attributes = new ArrayList<>();
	}

	public Iterator<DWAttribute> iterator()
	{
		return this.attributes.iterator();
	}

	/**
	 * Appends in argument order: null elements are skipped silently, duplicates are kept, and only
	 * a null array is rejected.
	 */
	public void addAttribute(DWAttribute... attributes)
	{
		if (attributes == null)
		{
			throw new IllegalArgumentException("attributes is null!");
		}
		for (DWAttribute attribute : attributes)
		{
			if (attribute != null)
			{
				this.attributes.add(attribute);
			}
		}
	}

	/**
	 * Matching uses isInstance, so subclasses of theClass match too; the caller's T is unchecked,
	 * so a wrong T surfaces as ClassCastException only when an element is used.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DWAttribute> Collection<T> getAttributes(Class<? extends DWAttribute> theClass)
	{
		Collection<T> matchedList = this.attributes.stream()
 				.filter(theClass::isInstance)
 				.map(attr -> (T)attr)
 				.collect(Collectors.toList());
		return matchedList;
	}

	/**
	 * Returns the first DWNamedAttribute whose name equals name exactly, case included; other
	 * attribute kinds are skipped, and no match throws DWAttributeNotFoundException.
	 */
	@SuppressWarnings("unchecked")
	public <T extends DWAttribute> T getAttribute(String name)
	{
		DWAttribute targetAttribute = this.attributes.stream()
 			.filter(attr -> {
 				return((attr instanceof DWNamedAttribute) && ((DWNamedAttribute)attr).getName().equals(name));
 			})
 			.findFirst()
 			.orElse(null);
		if( targetAttribute == null )
		{
			throw new DWAttributeNotFoundException(name);
		}
		return (T) targetAttribute;
	}

	/**
	 * Ignores case: "SIZE" finds an attribute named "size".
	 */
	public boolean hasAttribute(String name)
	{
		return this.attributes.stream()
				.anyMatch( a -> (a instanceof DWNamedAttribute && ((DWNamedAttribute)a).getName().equalsIgnoreCase(name)) );
	}

	public void clear()
	{
		this.attributes.clear();
	}
}
