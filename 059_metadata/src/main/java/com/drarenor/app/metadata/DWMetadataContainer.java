package com.drarenor.app.metadata;

import com.drarenor.app.metadata.exceptions.DWMetadataTypeNotMatchedException;
import com.drarenor.app.metadata.loader.DWMetadataLoaderManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the metadata of the application: a metadata not yet cached is loaded on first use by
 * the loader registered for its type (for tables: DWRdbMetadataLoader, from dw_rdbms_*). Also
 * holds the custom-field metadata of each tenant.
 */
public final class DWMetadataContainer {

	/**
	 * Keys are lower-cased names, so lookups ignore case.
	 */
	private static final Map<String, DWMetadata<?>> metadatas = new ConcurrentHashMap<>();

	private static final Map<Object, Object> custMetadatas = new ConcurrentHashMap<>();

	private DWMetadataContainer() {
	}

	/**
	 * @return the cached metadata of that name, null when none is cached
	 */
	public static DWMetadata<?> get(String name) {
		// A null name gives null here rather than failing in key.
		return name == null ? null : metadatas.get(key(name));
	}

	/**
	 * @return the metadata of that name and type, loaded and cached when not cached yet
	 * @throws com.drarenor.app.metadata.exceptions.DWMetadataNotFoundException when there is none
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DWMetadata<?>> T get(String name, Class<T> metadataType) {
		DWMetadata<?> metadata = get(name);
		if (metadata == null) {
			// Load and add are two steps, so two threads missing the same name may both load it;
			// the later add replaces the earlier.
			metadata = DWMetadataLoaderManager.load(metadataType, name);
			add(metadata);
		}
		// An entry cached under this name with another type makes this throw every time; it is not
		// reloaded.
		if (!metadataType.isInstance(metadata)) {
			throw new DWMetadataTypeNotMatchedException(name, metadataType.getSimpleName());
		}
		return (T) metadata;
	}

	public static void add(DWMetadata<?> metadata) {
		if (metadata == null || metadata.getName() == null) {
			throw new IllegalArgumentException("metadata or its name is null!");
		}
		// Replaces any entry whose name differs only in case.
		metadatas.put(key(metadata.getName()), metadata);
	}

	public static Object getCustMetadatas(Object tenantsid) {
		// Returns the tenant's live map, or null for a tenant never added.
		return custMetadatas.get(tenantsid);
	}

	/**
	 * Adds the custom fields of some tables of one tenant to those already cached.
	 */
	@SuppressWarnings("unchecked")
	public static void addCustMetadatas(Object tenantsid, Map<String, Object> tableCustFields) {
		// One map per tenant, created once; putAll replaces a table's whole entry rather than
		// merging fields within it.
		Map<String, Object> tenantData = (Map<String, Object>) custMetadatas.computeIfAbsent(tenantsid,
				k -> new ConcurrentHashMap<String, Object>());
		tenantData.putAll(tableCustFields);
	}

	private static String key(String name) {
		return name.toLowerCase();
	}
}
