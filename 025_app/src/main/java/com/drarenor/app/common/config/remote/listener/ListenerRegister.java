/*
 * Turns change notifications from application-level and group-level configs into the program's own
 * DW listener events. Each public method looks up a config or config file under a namespace, then
 * hands it to one of four private adapters. The namespace is a fixed name, a "share." prefix plus
 * a name, or a module name plus a dot plus a name. Each adapter registers a callback that maps the
 * Apollo-style ADDED, DELETED and MODIFIED types to CREATE, DELETE and UPDATE. The callback then
 * calls the listener with the unprefixed name and, for module lookups only, the module name.
 * Properties adapters gather all keys changed in one event into a single map, while file adapters
 * emit one event per change.
 */
package com.drarenor.app.common.config.remote.listener;

import com.ctrip.framework.apollo.core.enums.ConfigFileFormat;
import com.drarenor.apollo.application.ApplicationConfig;
import com.drarenor.apollo.application.ApplicationConfigFile;
import com.drarenor.apollo.application.ApplicationConfigService;
import com.drarenor.apollo.application.enums.ApplicationPropertyChangeType;
import com.drarenor.apollo.application.model.ApplicationConfigChange;
import com.drarenor.apollo.group.GroupConfig;
import com.drarenor.apollo.group.GroupConfigFile;
import com.drarenor.apollo.group.GroupConfigService;
import com.drarenor.apollo.group.enums.GroupPropertyChangeType;
import com.drarenor.apollo.group.model.GroupConfigChange;
import com.drarenor.app.common.config.Extension;
import com.drarenor.app.common.config.ExtensionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 监听器注册类
 * 
 *
 */
@SuppressWarnings("deprecation")
public class ListenerRegister {

	/**
	 * Namespace of the default properties. It is also the name reported in events by both
	 * addApplicationPropertiesChangeListener and addGroupApplicationPropertiesChangeListener.
	 */
	private static final String KEY_APPLICATION = "application";
	/**
	 * Prefix, including its dot, that is added to the lookup namespace only. Events built from
	 * share lookups carry the bare name, so listeners cannot tell them apart from plain lookups by
	 * name.
	 */
	private static final String KEY_SHARE = "share.";
	/**
	 * Namespace of the log4j2 file. It is looked up with ConfigFileFormat.XML and reported to
	 * listeners as Extension.XML.
	 */
	private static final String KEY_LOG4J2 = "log4j2";
	
	/**
	 * 新增和监听应用级配置properties文件变化
	 */
	public static void addApplicationPropertiesChangeListener(DWPropertiesChangeListener dwPropertiesChangeListener){
		// Module is null here, so events carry only the "application" name.
		ApplicationConfig config = ApplicationConfigService.getConfig(KEY_APPLICATION);
		addPropertiesChangeListener(null, KEY_APPLICATION, config, dwPropertiesChangeListener);
	}
	
	/**
	 * 新增和监听properties文件的变化（包括新建和删除）
	 * 
	 * @param propertiesNameWithoutExtension 不含扩展名
	 * @param listener
	 */
	public static void addPropertiesChangeListener(String propertiesNameWithoutExtension, DWPropertiesChangeListener listener){
		// The given name serves both as the lookup namespace and as the event name, and the module
		// is null.
		ApplicationConfig config = ApplicationConfigService.getConfig(propertiesNameWithoutExtension);
		addPropertiesChangeListener(null, propertiesNameWithoutExtension, config, listener);
	}
	
	public static void addConfigFileChangeListener(String nameWithoutExtension,
	                                               Extension extension,
	                                               DWConfigFileChangeListener listener) {
		// The Extension is converted to a lookup format through ExtensionUtils, but events carry
		// the original Extension value.
		ApplicationConfigFile configFile =
		        ApplicationConfigService.getConfigFile(nameWithoutExtension,
		                                               ExtensionUtils.toConfigFileFormat(extension));
		addConfigFileChangeListener(null, nameWithoutExtension, extension, configFile, listener);
	}
	
	public static void addGroupApplicationPropertiesChangeListener(DWPropertiesChangeListener dwPropertiesChangeListener){
		// Same as the application variant, except the config comes from GroupConfigService, so the
		// group adapter registers the callback.
		GroupConfig config = GroupConfigService.getConfig(KEY_APPLICATION);
		addGroupPropertiesChangeListener(null, KEY_APPLICATION, config, dwPropertiesChangeListener);
	}
	
	public static void addGroupPropertiesChangeListener(String propertiesNameWithoutExtension, DWPropertiesChangeListener listener){
		// Group counterpart of addPropertiesChangeListener. The name is used unchanged for lookup
		// and events.
		GroupConfig config = GroupConfigService.getConfig(propertiesNameWithoutExtension);
		addGroupPropertiesChangeListener(null, propertiesNameWithoutExtension, config, listener);
	}
	
	
	public static void addGroupConfigFileChangeListener(String nameWithoutExtension, 
			Extension extension, 
			DWConfigFileChangeListener listener){
		// Group counterpart of addConfigFileChangeListener. The lookup format is derived from the
		// extension in the same way.
		GroupConfigFile configFile = GroupConfigService.getConfigFile(nameWithoutExtension, ExtensionUtils.toConfigFileFormat(extension));
		addGroupConfigFileChangeListener(null,nameWithoutExtension,extension,configFile,listener);
	}
	
	public static void addGroupShareModulePropertiesChangeListener(String propertiesNameWithoutExtension, DWPropertiesChangeListener dwPropertiesChangeListener){
		// For name "db", this looks up "share.db" in the group config, yet events report "db" with
		// a null module.
		GroupConfig config = GroupConfigService.getConfig(KEY_SHARE + propertiesNameWithoutExtension);
		addGroupPropertiesChangeListener(null, propertiesNameWithoutExtension, config, dwPropertiesChangeListener);
	}
	
	public static void addGroupShareModuleConfigFileChangeListener(String nameWithoutExtension,
			Extension extension, 
			DWConfigFileChangeListener listener){
		// Looks up "share."+name as a group file, while events report the unprefixed name and the
		// given extension.
		GroupConfigFile configFile = GroupConfigService.getConfigFile(KEY_SHARE+nameWithoutExtension, ExtensionUtils.toConfigFileFormat(extension));
		addGroupConfigFileChangeListener(null,nameWithoutExtension,extension,configFile,listener);
	}
	
	/**
	 * 根据模块name新增和监听share开头的配置组properties文件变化
	 * 
	 * @param propertiesNameWithoutExtension 不含扩展名
	 * @param dwPropertiesChangeListener
	 */
	public static void addShareModulePropertiesChangeListener(String propertiesNameWithoutExtension, DWPropertiesChangeListener dwPropertiesChangeListener){
		// Application-level share lookup. For name "db" the namespace is "share.db", and the event
		// name is "db".
		ApplicationConfig config = ApplicationConfigService.getConfig(KEY_SHARE + propertiesNameWithoutExtension);
		addPropertiesChangeListener(null, propertiesNameWithoutExtension, config, dwPropertiesChangeListener);
	}

	public static void addShareModuleConfigFileChangeListener(String nameWithoutExtension,
			Extension extension, 
			DWConfigFileChangeListener listener){
		// Application-level share file. The prefix is used for lookup only, as with the properties
		// variant.
		ApplicationConfigFile configFile = ApplicationConfigService.getConfigFile(KEY_SHARE+nameWithoutExtension, ExtensionUtils.toConfigFileFormat(extension));
		addConfigFileChangeListener(null,nameWithoutExtension,extension,configFile,listener);
	}
	
	/**
	 * 根据模块name新增和监听properties文件的变化
	 * 
	 * @param moduleName 模块名
	 * @param propertiesNameWithoutExtension properties名，不加模块名前缀
	 * @param listener
	 */
	public static void addModulePropertiesChangeListener(String moduleName, String propertiesNameWithoutExtension,
			DWPropertiesChangeListener listener){
		// For module "order" and name "jdbc" the namespace is "order.jdbc". Events carry "order"
		// and "jdbc" separately, so the listener sees the module name.
		ApplicationConfig config = ApplicationConfigService.getConfig(moduleName + "." + propertiesNameWithoutExtension);
		addPropertiesChangeListener(moduleName, propertiesNameWithoutExtension, config, listener);
	}
	
	public static void addModuleConfigFileChangeListener(String moduleName, 
			String nameWithoutExtension, 
			Extension extension, 
			DWConfigFileChangeListener listener){
		// Same module.name namespace rule as the properties variant, with the extension converted
		// for lookup.
		ApplicationConfigFile configFile = ApplicationConfigService.getConfigFile(moduleName + "." + nameWithoutExtension, ExtensionUtils.toConfigFileFormat(extension));
		addConfigFileChangeListener(moduleName, nameWithoutExtension, extension, configFile, listener);
	}
	
	public static void addLog4j2XmlChangeListener(DWConfigFileChangeListener listener){
		// Fixed namespace and XML format. No module or caller-supplied name is involved.
		ApplicationConfigFile configFile = ApplicationConfigService.getConfigFile(KEY_LOG4J2, ConfigFileFormat.XML);
		addConfigFileChangeListener(null, KEY_LOG4J2, Extension.XML, configFile, listener);
	}
	
	public static void addGroupLog4j2XmlChangeListener(DWConfigFileChangeListener listener){
		// Group-level log4j2 file, using the same fixed name and XML format.
		GroupConfigFile configFile = GroupConfigService.getConfigFile(KEY_LOG4J2, ConfigFileFormat.XML);
		addGroupConfigFileChangeListener(null, KEY_LOG4J2, Extension.XML, configFile, listener);
	}
	
	
	/**
	 * 新增和监听properties项的变化
	 * 
	 * @param moduleName 模块名
	 * @param propertiesNameWithoutExtension 配置组名
	 * @param config 配置
	 * @param listener 监听器
	 */
	private static void addPropertiesChangeListener(String moduleName, String propertiesNameWithoutExtension, ApplicationConfig config, DWPropertiesChangeListener listener){
		// The callback captures the module name, name and listener. Each change event builds a
		// fresh map, so no state is shared between events.
		config.addChangeListener(changeEvent -> {
			Map<String, Change> changes = new HashMap<String, Change>();
			Set<String> changedKeys = changeEvent.changedKeys();
			// Each changed key becomes one map entry, keyed by the property key and holding its
			// old value, new value and mapped type.
			for(String key : changedKeys){
				ApplicationConfigChange configChange = changeEvent.getChange(key);
				ApplicationPropertyChangeType changeType = configChange.getChangeType();
				String oldValue = configChange.getOldValue();
				String newValue = configChange.getNewValue();
				// ADDED maps to CREATE, DELETED to DELETE and MODIFIED to UPDATE. Any other type
				// adds no entry for that key.
				switch(changeType){
				case ADDED:
					Change createChange = new Change(oldValue, newValue, ChangeType.CREATE);
					changes.put(key, createChange);
					break;
				case DELETED:
					Change deleteChange = new Change(oldValue, newValue, ChangeType.DELETE);
					changes.put(key, deleteChange);
					break;
				case MODIFIED:
					Change updateChange = new Change(oldValue, newValue, ChangeType.UPDATE);
					changes.put(key, updateChange);
					break;
				default:
					break;
				}
			}
			// One event covers the whole batch: if three keys changed together, the listener
			// receives a single event whose map holds three entries. The listener is called even
			// when no key was mapped.
			DWPropertiesChangeEvent propertiesChangeEvent = new DWPropertiesChangeEvent(moduleName, propertiesNameWithoutExtension, changes);
			listener.onChange(propertiesChangeEvent);
		});
	}
	
	/**
	 * 新增和监听ConfigFile的变化
	 * 
	 * @param moduleName 模块名
	 * @param nameWithoutExtension name with out extension
	 * @param extension property extension
	 * @param configFile 配置
	 * @param listener 监听器
	 */
	private static void addConfigFileChangeListener(String moduleName, String nameWithoutExtension, Extension extension, ApplicationConfigFile configFile, DWConfigFileChangeListener listener){
		// Whole-file callback. The event's old and new values are passed through to the listener
		// unchanged.
		configFile.addChangeListener(changeEvent -> {
			ApplicationPropertyChangeType changeType = changeEvent.getChangeType();
			String oldValue = changeEvent.getOldValue();
			String newValue = changeEvent.getNewValue();
			// Unlike the properties adapter, an unhandled change type here calls no listener at
			// all.
			switch(changeType){
			case ADDED:
				DWConfigFileChangeEvent configFileChangeEventCreate 
					= new DWConfigFileChangeEvent(moduleName, 
																												nameWithoutExtension, 
																												extension, 
																												oldValue, 
																												newValue, 
																												ChangeType.CREATE);
				// The event carries the captured module, name and extension rather than anything
				// read from the change event.
				listener.onChange(configFileChangeEventCreate);
				break;
			case DELETED:
				DWConfigFileChangeEvent configFileChangeEventDelete 
				= new DWConfigFileChangeEvent(moduleName, 
																												nameWithoutExtension, 
																												extension, 
																												oldValue, 
																												newValue, 
																												ChangeType.DELETE);
				listener.onChange(configFileChangeEventDelete);
				break;
			case MODIFIED:
				DWConfigFileChangeEvent configFileChangeEventUpdate 
				= new DWConfigFileChangeEvent(moduleName, 
																												nameWithoutExtension, 
																												extension, 
																												oldValue, 
																												newValue, 
																												ChangeType.UPDATE);
				listener.onChange(configFileChangeEventUpdate);
				break;
			default:
				break;
			}
		});
	}
	
	/**
	 * Same key-by-key mapping as addPropertiesChangeListener, but over the group config and group
	 * change types. A change to one mapping does not affect the other.
	 */
	private static void addGroupPropertiesChangeListener(String moduleName, String propertiesNameWithoutExtension, GroupConfig config, DWPropertiesChangeListener listener){
		config.addChangeListener(changeEvent -> {
			Map<String, Change> changes = new HashMap<String, Change>();
			Set<String> changedKeys = changeEvent.changedKeys();
			for(String key : changedKeys){
				GroupConfigChange configChange = changeEvent.getChange(key);
				GroupPropertyChangeType changeType = configChange.getChangeType();
				String oldValue = configChange.getOldValue();
				String newValue = configChange.getNewValue();
				// GroupPropertyChangeType is mapped to the same ChangeType values as the
				// application enum.
				switch(changeType){
				case ADDED:
					Change createChange = new Change(oldValue, newValue, ChangeType.CREATE);
					changes.put(key, createChange);
					break;
				case DELETED:
					Change deleteChange = new Change(oldValue, newValue, ChangeType.DELETE);
					changes.put(key, deleteChange);
					break;
				case MODIFIED:
					Change updateChange = new Change(oldValue, newValue, ChangeType.UPDATE);
					changes.put(key, updateChange);
					break;
				default:
					break;
				}
			}
			// As in the application adapter, all keys from one group change event are delivered in
			// a single event, even if the map is empty.
			DWPropertiesChangeEvent propertiesChangeEvent = new DWPropertiesChangeEvent(moduleName, propertiesNameWithoutExtension, changes);
			listener.onChange(propertiesChangeEvent);
		});
	}
	
	/**
	 * Group counterpart of addConfigFileChangeListener, emitting one event per file change.
	 */
	private static void addGroupConfigFileChangeListener(String moduleName, String nameWithoutExtension, Extension extension, GroupConfigFile configFile, DWConfigFileChangeListener listener){
		configFile.addChangeListener(changeEvent -> {
			GroupPropertyChangeType changeType = changeEvent.getChangeType();
			String oldValue = changeEvent.getOldValue();
			String newValue = changeEvent.getNewValue();
			// Only ADDED, DELETED and MODIFIED reach the listener. Any other group change type is
			// dropped silently.
			switch(changeType){
			case ADDED:
				DWConfigFileChangeEvent configFileChangeEventCreate 
					= new DWConfigFileChangeEvent(moduleName, 
																												nameWithoutExtension, 
																												extension, 
																												oldValue, 
																												newValue, 
																												ChangeType.CREATE);
				listener.onChange(configFileChangeEventCreate);
				break;
			case DELETED:
				DWConfigFileChangeEvent configFileChangeEventDelete 
				= new DWConfigFileChangeEvent(moduleName, 
																												nameWithoutExtension, 
																												extension, 
																												oldValue, 
																												newValue, 
																												ChangeType.DELETE);
				listener.onChange(configFileChangeEventDelete);
				break;
			case MODIFIED:
				DWConfigFileChangeEvent configFileChangeEventUpdate 
				= new DWConfigFileChangeEvent(moduleName, 
																												nameWithoutExtension, 
																												extension, 
																												oldValue, 
																												newValue, 
																												ChangeType.UPDATE);
				// MODIFIED becomes UPDATE, and the old and new values are forwarded as received.
				listener.onChange(configFileChangeEventUpdate);
				break;
			default:
				break;
			}
		});
	}

}
