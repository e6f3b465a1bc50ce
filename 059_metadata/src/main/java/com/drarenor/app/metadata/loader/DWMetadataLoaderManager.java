/*
 * Keeps one static loader per metadata class and forwards load requests to it by exact class.
 * DWRdbMetadataLoader adds itself from its constructor, and cleanLoader empties the registry so
 * types can be registered again.
 */
package com.drarenor.app.metadata.loader;

import com.drarenor.app.metadata.DWMetadata;
import com.drarenor.app.metadata.exceptions.DWMetadataException;

import java.util.HashMap;
import java.util.Map;

public final class DWMetadataLoaderManager {
	private static final Map<Class<? extends DWMetadata<?>>, DWMetadataLoader<?>> loaders = new HashMap<>();

	public synchronized static void cleanLoader()
	{
		loaders.clear();
	}

	/**
	 * A second loader for an already registered type throws DWMetadataException instead of
	 * replacing the first.
	 */
	@SuppressWarnings("unchecked")
	public synchronized static void registerLoader(DWMetadataLoader<?> loader)
	{
		if (loader == null)
		{
			throw new IllegalArgumentException("loader is null!");
		}
		Class<? extends DWMetadata<?>> metadataType = (Class<? extends DWMetadata<?>>) loader.getMetadataType();
		if (metadataType == null)
		{
			throw new IllegalArgumentException("metadataType is null!");
		}
		if (loaders.containsKey(metadataType))
		{
			throw new DWMetadataException(String.format("metadata type(%s)'s loader has already been registered!", metadataType));
		}
		loaders.put(metadataType, loader);
	}

	/**
	 * Lookup uses the exact class, so a subclass of a registered type finds no loader. Unlike the
	 * other two methods, this one reads the map without taking the class lock.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static DWMetadata<?> load(Class<? extends DWMetadata<?>> metadataType, String name)
	{
		if (metadataType == null)
		{
			throw new IllegalArgumentException("metadataType is null!");
		}
		if ((name == null) || name.isEmpty())
		{
			throw new IllegalArgumentException("name is null or empty!");
		}

		DWMetadataLoader loader = loaders.get(metadataType);
		if (loader == null)
		{
			throw new DWMetadataException(String.format("metadata type(%s)'s loader not found!", metadataType.getSimpleName()));
		}
		DWMetadata<?> metadata = loader.load(name);
		return metadata;
	}
}
