/*
 * Describes one named metadata object as an ordered list of fields of type T plus metadata-level
 * attributes. Field lookups lowercase the requested name and compare it with each field's stored
 * lowercase name. Attribute calls go to a DWAttributeCollection.
 */
package com.drarenor.app.metadata;

import com.drarenor.app.metadata.exceptions.DWFieldNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DWMetadata<T extends DWField> implements Serializable
{
	private String	name;
	private DWAttributeCollection attributes = new DWAttributeCollection();
	private List<T> fields = new ArrayList<>();

	/**
	 * Leaves name null; setName may fill it later.
	 */
	public DWMetadata()
	{

	}

	public DWMetadata(String name)
	{
		if( (name == null) || name.isEmpty() )
		{
			throw new IllegalArgumentException("name is null or empty!");
		}

		this.name = name;
		this.attributes = new DWAttributeCollection();
	}

	/**
	 * Both arguments must be non-null and non-empty, or IllegalArgumentException is thrown.
	 */
	public DWMetadata(String name, String programNo)
	{
		if( (name == null) || name.isEmpty() )
		{
			throw new IllegalArgumentException("name is null or empty!");
		}

		if( (programNo == null) || programNo.isEmpty() )
		{
			throw new IllegalArgumentException("programNo is null or empty!");
		}

		this.name = name;
		this.attributes = new DWAttributeCollection();
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Duplicate names are not rejected; lookups then return the earliest added field.
	 */
	public void addField(T field)
	{
		if (field == null)
		{
			throw new IllegalArgumentException("field is null!");
		}
		this.fields.add(field);
	}

	/**
	 * Scans in insertion order. For example, new DWField("OrderId") stores "orderid", so
	 * tryGetField("ORDERID") finds it. On no match it returns null, whereas getField throws.
	 */
	@SuppressWarnings("unchecked")
	public T tryGetField(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name is null!");
		}

		name = name.toLowerCase();
		for (DWField field : this.fields)
		{
			if (field.getName().equals(name))
			{
				return (T) field;
			}
		}
		return null;
	}

	public T getField(String name)
	{
		T field = tryGetField(name);

		if (field == null)
		{
			throw new DWFieldNotFoundException(name);
		}
		return field;

	}

	public boolean hasField(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null!");
		}

		String lowerCaseName = name.toLowerCase();

		boolean any = this.fields.stream().anyMatch(f -> f.getName().equals(lowerCaseName));

		return any;
	}

	/**
	 * Read-only view over the live list, so fields added later still appear in it.
	 */
	public List<T> getFields()
	{
		return Collections.unmodifiableList(this.fields);
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This method's T is its own type parameter and is unrelated to the class's field type T.
	 */
	public <T extends DWAttribute> Collection<T> getAttributes(Class<? extends DWAttribute> theClass)
	{
		return this.attributes.getAttributes(theClass);
	}

	public <T extends DWAttribute> T getAttribute(String attributeName)
	{
		return this.attributes.getAttribute(attributeName);
	}

	public void addAttribute(DWAttribute... attributes)
	{
		this.attributes.addAttribute(attributes);
	}
}
