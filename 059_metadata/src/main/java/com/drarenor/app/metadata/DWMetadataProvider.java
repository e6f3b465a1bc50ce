package com.drarenor.app.metadata;

import java.util.Collection;

/**
 * Source of metadata definitions; may fail with any checked exception.
 */
public abstract interface DWMetadataProvider
{
	/**
	 * Try to get all metadata that provided by provider 
	 */
	abstract Collection<DWMetadata<?>> getMetadatas() throws Exception;
}
