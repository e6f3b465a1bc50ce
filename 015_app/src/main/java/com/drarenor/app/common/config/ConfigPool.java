/*
 * Resolves configuration content (log4j2 XML, Spring XML, resource text, Properties and i18n
 * strings) by asking up to three readers: a local BaseReader, a RemoteReader and a GroupReader.
 * Single-value lookups walk the readers in an order set by the policy and return the first
 * acceptable hit. Under LOCAL_FIRST that order is local, remote, group; under any other policy it
 * is remote, group, local. Properties lookups instead merge every enabled source with putAll, so
 * the source merged last wins on shared keys. A process-wide pool must be registered with
 * setInstance before getInstance or init is used.
 */
package com.drarenor.app.common.config;

import com.drarenor.app.common.config.reader.BaseReader;
import com.drarenor.app.common.config.remote.GroupReader;
import com.drarenor.app.common.config.remote.RemoteReader;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.merge.config.DWSourceAppAwareProperties;
import com.drarenor.app.resource.IDWI18nPropertiesReader;

import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 基于三种型态的 Reader 来建立 ConfigPool: local, group, remote
 */
public class ConfigPool implements IDWI18nPropertiesReader {
    /**
     * Prefix that only toString uses.
     */
    private static final String TAG = "[ConfigPool] ";

    /**
     * Process-wide pool shared through the static accessors; it stays null until setInstance is
     * called, and getInstance throws while it is null.
     */
    private static ConfigPool instance;
    /**
     * Selects the search order. LOCAL_FIRST searches local before remote; any other value takes
     * the remote-first branch. A null policy also goes remote-first, because
     * LOCAL_FIRST.equals(null) is false.
     */
    private ConfigPolicy policy = ConfigPolicy.LOCAL_FIRST;
    /**
     * When false, the remote reader is skipped by every lookup. Because each group lookup sits
     * inside this check, the group reader is skipped too.
     */
    private boolean isRemoteConfigOn = false;
    /**
     * Only takes effect together with isRemoteConfigOn. With group on and remote off, no group
     * reader is ever asked.
     */
    private boolean isGroupConfigOn = false;

    /**
     * Never null after construction, since the constructor substitutes NullValueReader; every
     * method calls it without a null check.
     */
    private BaseReader local;
    /**
     * Created eagerly for each pool and, unlike local, cannot be supplied through a constructor;
     * the same holds for group.
     */
    private RemoteReader remote = new RemoteReader();
    private GroupReader group = new GroupReader();

    /**
     * Passes null on, so the pool gets a NullValueReader as its local source. Every local lookup
     * then yields null, and answers can only come from remote or group once they are switched on.
     */
    public ConfigPool() {
        this(null);
    }

    /**
     * A null reader is replaced rather than stored, keeping the non-null rule for the local field.
     */
    public ConfigPool(BaseReader localReader) {
        if (localReader == null) {
            this.local = new NullValueReader();
        } else {
            this.local = localReader;
        }
    }

    /**
     * Replaces the shared pool. Passing null returns getInstance to its throwing state.
     */
    public static void setInstance(ConfigPool configPool) {
        ConfigPool.instance = configPool;
    }

    /**
     * Throws DWRuntimeException instead of returning null, so callers that get a value always get
     * a usable pool.
     */
    public static ConfigPool getInstance() {
        if (instance == null) {
            throw new DWRuntimeException("ConfigPool instance is not ready, please contact DAP for this issue.");
        }
        return instance;
    }

    /**
     * Writes the settings to the shared instance, not to the receiver. It needs setInstance to
     * have run first, or it throws NullPointerException. If a different pool is registered, this
     * object's own settings stay unchanged.
     */
    public void init(ConfigPolicy policy, boolean isRemoteConfigOn, boolean isGroupConfigOn) {
        instance.setSetting(policy, isRemoteConfigOn, isGroupConfigOn);
    }

    @Override
    public String toString() {
        return TAG + "policy: " + policy + ", isRemoteConfigOn: " + isRemoteConfigOn + ", isGroupConfigOn: " + isGroupConfigOn;
    }

    /**
     * log4j2.xml
     */
    public String getLog4j2Xml() {
        // Starts as null, so a branch that asks no reader returns null (for example, remote-first
        // with remote off skips straight to local).
        String xmlString = null;

        // Local-first order is local, then remote, then group. The last reader asked is returned
        // unchecked. For example, if local is blank, remote is on and blank, and group is off, the
        // method returns remote's blank value.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            xmlString = local.getLog4j2Xml();
            if (StringUtils.isNotBlank(xmlString)) {
                return xmlString;
            } else {
                if (isRemoteConfigOn) {
                    xmlString = remote.getLog4j2Xml();
                    if (StringUtils.isNotBlank(xmlString)) {
                        return xmlString;
                    } else {
                        if (isGroupConfigOn) {
                            xmlString = group.getGroupLog4j2Xml();
                        }
                    }
                }
            }
        } else {
            // Remote-first: remote, then group. Group is only reached when remote is on and gives
            // a blank result.
            if (isRemoteConfigOn) {
                xmlString = remote.getLog4j2Xml();
                if (StringUtils.isNotBlank(xmlString)) {
                    return xmlString;
                } else {
                    if (isGroupConfigOn) {
                        xmlString = group.getGroupLog4j2Xml();
                        if (StringUtils.isNotBlank(xmlString)) {
                            return xmlString;
                        }
                    }
                }
            }
            // Local is the final fallback here, and its value is returned even when blank or null.
            xmlString = local.getLog4j2Xml();
        }


        return xmlString;
    }

    /**
     * Module spring xml.
     *
     * @param module  - Module name.
     * @param xmlName - Xml name with extension.
     */
    public String getModuleSpringXml(String module, String xmlName) {
        // Readers receive the base name produced by ExtensionUtils, not xmlName as given.
        String xmlNameWithoutExtension = ExtensionUtils.getNameWithoutExtension(xmlName);
        String xmlString = null;

        // Each of local and remote is tried twice, first the module XML and then the
        // platform-module XML, before moving on. The chain is local module, local platform module,
        // remote module, remote platform module, then group. Group takes only the XML name, so
        // module plays no part in a group hit.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            xmlString = local.getModuleSpringXml(module, xmlNameWithoutExtension);
            if (StringUtils.isNotBlank(xmlString)) {
                return xmlString;
            } else {
                xmlString = local.getPlatformModuleSpringXml(module, xmlNameWithoutExtension);
                if (StringUtils.isNotBlank(xmlString)) {
                    return xmlString;
                } else {
                    if (isRemoteConfigOn) {
                        xmlString = remote.getModuleSpringXml(module, xmlNameWithoutExtension);
                        if (StringUtils.isNotBlank(xmlString)) {
                            return xmlString;
                        } else {
                            xmlString = remote.getPlatformModuleSpringXml(module, xmlNameWithoutExtension);
                            if (StringUtils.isNotBlank(xmlString)) {
                                return xmlString;
                            } else {
                                if (isGroupConfigOn) {
                                    xmlString = group.getGroupModuleSpringXml(xmlNameWithoutExtension);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Mirror of the local-first chain. It runs remote module, remote platform module and
            // group, then local module and local platform module. The local platform-module value
            // is returned without a blank check.
            if (isRemoteConfigOn) {
                xmlString = remote.getModuleSpringXml(module, xmlNameWithoutExtension);
                if (StringUtils.isNotBlank(xmlString)) {
                    return xmlString;
                } else {
                    xmlString = remote.getPlatformModuleSpringXml(module, xmlNameWithoutExtension);
                    if (StringUtils.isNotBlank(xmlString)) {
                        return xmlString;
                    } else {
                        if (isGroupConfigOn) {
                            xmlString = group.getGroupModuleSpringXml(xmlNameWithoutExtension);
                            if (StringUtils.isNotBlank(xmlString)) {
                                return xmlString;
                            }
                        }
                    }
                }
            }
            // Reached when remote is off or every remote and group lookup came back blank.
            xmlString = local.getModuleSpringXml(module, xmlNameWithoutExtension);
            if (StringUtils.isNotBlank(xmlString)) {
                return xmlString;
            } else {
                xmlString = local.getPlatformModuleSpringXml(module, xmlNameWithoutExtension);
            }
        }


        return xmlString;
    }


    /**
     * Module resource.
     *
     * @param module       - Module name.
     * @param resourceName - Resource File Name with extension
     */

    public String getModuleResource(String module, String resourceName) {

        // Both parts come from resourceName. The extension string is handed to each reader as an
        // Extension through Extension.fromString.
        String nameWithoutExtension = ExtensionUtils.getNameWithoutExtension(resourceName);
        String extension = ExtensionUtils.getFileExtension(resourceName);
        String resourceString = null;

        // Same order as the XML lookups, written with early returns instead of nested else blocks:
        // local, then remote, then group if both flags are on.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            resourceString = local.getModuleResource(module, nameWithoutExtension, Extension.fromString(extension));
            if (StringUtils.isNotBlank(resourceString)) {
                return resourceString;
            }

            if (isRemoteConfigOn) {
                resourceString = remote.getModuleResource(module, nameWithoutExtension, Extension.fromString(extension));
                if (StringUtils.isNotBlank(resourceString)) {
                    return resourceString;
                } else if (isGroupConfigOn) {
                    // The group lookup takes no module, so one group entry for a name answers that
                    // name for every module. Its result is returned even if blank.
                    resourceString = group.getGroupModuleResource(nameWithoutExtension, Extension.fromString(extension));
                }
            }
        } else {
            // Group is only reached after a blank remote result. Its value returns only when
            // non-blank; otherwise control falls through to local.
            if (isRemoteConfigOn) {
                resourceString = remote.getModuleResource(module, nameWithoutExtension, Extension.fromString(extension));
                if (StringUtils.isNotBlank(resourceString)) {
                    return resourceString;
                } else if (isGroupConfigOn) {
                    resourceString = group.getGroupModuleResource(nameWithoutExtension, Extension.fromString(extension));
                    if (StringUtils.isNotBlank(resourceString)) {
                        return resourceString;
                    }
                }
            }

            // Local is the last resort in this order and is returned as-is.
            resourceString = local.getModuleResource(module, nameWithoutExtension, Extension.fromString(extension));
        }

        return resourceString;
    }

    /**
     * Application spring xml.
     *
     * @param xmlName - Xml Name with extension
     */

    public String getApplicationSpringXml(String xmlName) {
        // Follows the same three-source chain as getLog4j2Xml, keyed by the XML base name.
        String xmlNameWithoutExtension = ExtensionUtils.getNameWithoutExtension(xmlName);
        String xmlString = null;

        // If local misses and remote is off, the blank local value itself is returned, not null.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            xmlString = local.getApplicationSpringXml(xmlNameWithoutExtension);
            if (StringUtils.isNotBlank(xmlString)) {
                return xmlString;
            } else {
                if (isRemoteConfigOn) {
                    xmlString = remote.getApplicationSpringXml(xmlNameWithoutExtension);
                    if (StringUtils.isNotBlank(xmlString)) {
                        return xmlString;
                    } else {
                        if (isGroupConfigOn) {
                            xmlString = group.getGroupApplicationSpringXml(xmlNameWithoutExtension);
                        }
                    }
                }

            }
        } else {
            // Remote, then group if both flags are on; only non-blank values stop the search
            // before local.
            if (isRemoteConfigOn) {
                xmlString = remote.getApplicationSpringXml(xmlNameWithoutExtension);
                if (StringUtils.isNotBlank(xmlString)) {
                    return xmlString;
                } else {
                    if (isGroupConfigOn) {
                        xmlString = group.getGroupApplicationSpringXml(xmlNameWithoutExtension);
                        if (StringUtils.isNotBlank(xmlString)) {
                            return xmlString;
                        }
                    }
                }
            }

            xmlString = local.getApplicationSpringXml(xmlNameWithoutExtension);
        }

        return xmlString;
    }

    /**
     * Platform resource.
     *
     * @param resourceName - Resource File Name with extension
     */

    public String getPlatformResource(String resourceName) {
        // Platform resources have only two sources; the group reader is never asked in either
        // order.
        String nameWithoutExtension = ExtensionUtils.getNameWithoutExtension(resourceName);
        String extension = ExtensionUtils.getFileExtension(resourceName);
        String content = null;

        // Local first, then remote if it is on. The remote value is returned unchecked, while a
        // blank local value with remote off is returned as it is.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            content = local.getPlatformResource(nameWithoutExtension, Extension.fromString(extension));
            if (StringUtils.isNotBlank(content)) {
                return content;
            } else {
                if (isRemoteConfigOn) {
                    content = remote.getPlatformResource(nameWithoutExtension, Extension.fromString(extension));
                }
            }
        } else {
            // A non-blank remote hit wins. Otherwise local answers, whether or not remote was
            // asked.
            if (isRemoteConfigOn) {
                content = remote.getPlatformResource(nameWithoutExtension, Extension.fromString(extension));
                if (StringUtils.isNotBlank(content)) {
                    return content;
                }
            }

            content = local.getPlatformResource(nameWithoutExtension, Extension.fromString(extension));
        }

        return content;
    }

    /**
     * Application resource.
     *
     * @param resourceName - Resource File Name with extension
     */
    public String getApplicationResource(String resourceName) {
        // Same chain as getModuleResource but without a module: local, remote, group under
        // LOCAL_FIRST, and remote, group, local otherwise.
        String nameWithoutExtension = ExtensionUtils.getNameWithoutExtension(resourceName);
        String extension = ExtensionUtils.getFileExtension(resourceName);
        String resourceString = null;
        // Each step stops only on a non-blank value; the last reader asked in a branch supplies
        // the return value unchecked.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            resourceString = local.getApplicationResource(nameWithoutExtension, Extension.fromString(extension));
            if (StringUtils.isNotBlank(resourceString)) {
                return resourceString;
            } else {
                if (isRemoteConfigOn) {
                    resourceString = remote.getApplicationResource(nameWithoutExtension, Extension.fromString(extension));
                    if (StringUtils.isNotBlank(resourceString)) {
                        return resourceString;
                    } else {
                        if (isGroupConfigOn) {
                            resourceString = group.getGroupApplicationResource(nameWithoutExtension, Extension.fromString(extension));
                        }
                    }

                }
            }
        } else {
            // Group is asked only after a blank remote result and only when both flags are on.
            if (isRemoteConfigOn) {
                resourceString = remote.getApplicationResource(nameWithoutExtension, Extension.fromString(extension));
                if (StringUtils.isNotBlank(resourceString)) {
                    return resourceString;
                } else {
                    if (isGroupConfigOn) {
                        resourceString = group.getGroupApplicationResource(nameWithoutExtension, Extension.fromString(extension));
                        if (StringUtils.isNotBlank(resourceString)) {
                            return resourceString;
                        }
                    }
                }
            }

            resourceString = local.getApplicationResource(nameWithoutExtension, Extension.fromString(extension));
        }

        return resourceString;
    }

    /**
     * Common resource.
     *
     * @param resourceName - Resource File Name with extension
     */
    public String getResource(String resourceName) {
        // Like getPlatformResource, this uses only local and remote, and the group reader is never
        // asked.
        String nameWithoutExtension = ExtensionUtils.getNameWithoutExtension(resourceName);
        String extension = ExtensionUtils.getFileExtension(resourceName);
        String content = null;

        // Local first; on a blank result, remote is asked only if it is on, and whatever remote
        // returns is passed back.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            content = local.getResource(nameWithoutExtension, Extension.fromString(extension));
            if (StringUtils.isNotBlank(content)) {
                return content;
            } else {
                if (isRemoteConfigOn) {
                    content = remote.getResource(nameWithoutExtension, Extension.fromString(extension));
                }
            }
        } else {
            // Remote first when on; a blank remote result drops through to local.
            if (isRemoteConfigOn) {
                content = remote.getResource(nameWithoutExtension, Extension.fromString(extension));
                if (StringUtils.isNotBlank(content)) {
                    return content;
                }
            }
            content = local.getResource(nameWithoutExtension, Extension.fromString(extension));

        }

        return content;
    }

    /**
     * Platform spring xml.
     *
     * @param xmlName - Xml Name with extension
     */
    public String getPlatformSpringXml(String xmlName) {
        // Two-source lookup again, local and remote only, with the same fallback shape as
        // getPlatformResource.
        String xmlNameWithoutExtension = ExtensionUtils.getNameWithoutExtension(xmlName);
        String xmlString = null;

        // The local value is kept when remote is off, so a blank string can be returned.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            xmlString = local.getPlatformSpringXml(xmlNameWithoutExtension);
            if (StringUtils.isNotBlank(xmlString)) {
                return xmlString;
            } else {
                if (isRemoteConfigOn) {
                    xmlString = remote.getPlatformSpringXml(xmlNameWithoutExtension);
                }
            }
        } else {
            // Only a non-blank remote value returns early; local is the final answer otherwise.
            if (isRemoteConfigOn) {
                xmlString = remote.getPlatformSpringXml(xmlNameWithoutExtension);
                if (StringUtils.isNotBlank(xmlString)) {
                    return xmlString;
                }
            }
            xmlString = local.getPlatformSpringXml(xmlNameWithoutExtension);
        }

        return xmlString;
    }

    /**
     * Unlike the string lookups, this merges every enabled source instead of stopping at the first
     * hit. putAll overwrites existing keys, so the source merged last wins each key.
     */
    public Properties getProperties(String path, String propertiesName) {
        // 使用 DWSourceAppAwareProperties
        Properties mergedProperties = new DWSourceAppAwareProperties();
        // Reused for each reader's result; null results are skipped, so a source with nothing adds
        // no keys.
        Properties tempProperties = null;

        // Merge order is group, remote, local, so local wins. For example, with group a=1, remote
        // a=2 and local a=3 all enabled, the result has a=3. A key only group defines, say b=9,
        // still survives.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            if (isRemoteConfigOn) {
                if (isGroupConfigOn) {
                    tempProperties = group.getGroupProperties(path, propertiesName);
                    if (tempProperties != null) {
                        mergedProperties.putAll(tempProperties);
                    }
                }

                tempProperties = remote.getProperties(path, propertiesName);
                if (tempProperties != null) {
                    mergedProperties.putAll(tempProperties);
                }
            }

            // Local is merged whatever the flags are, and last, so its keys override group and
            // remote.
            tempProperties = local.getProperties(path, propertiesName);
            if (tempProperties != null) {
                mergedProperties.putAll(tempProperties);
            }
        } else {
            // The other policy merges local first, so remote and group override it. With the same
            // example the order is local, group, remote and the result has a=2.
            tempProperties = local.getProperties(path, propertiesName);
            if (tempProperties != null) {
                mergedProperties.putAll(tempProperties);
            }

            // Group is merged only when both flags are on, and before remote, so remote overrides
            // group on shared keys.
            if (isRemoteConfigOn) {
                if (isGroupConfigOn) {
                    tempProperties = group.getGroupProperties(path, propertiesName);
                    if (tempProperties != null) {
                        mergedProperties.putAll(tempProperties);
                    }

                }
                tempProperties = remote.getProperties(path, propertiesName);
                if (tempProperties != null) {
                    mergedProperties.putAll(tempProperties);
                }
            }

        }
        // Never null: with every source off or returning null, an empty DWSourceAppAwareProperties
        // is returned.
        return mergedProperties;
    }

    /**
     * Applies the same merge precedence as getProperties but into a plain Properties.
     */
    @Override
    public Properties getApplicationI18nProperties(String baseName, Locale locale) {
        // Starts empty, so the method returns an empty Properties rather than null when nothing is
        // found.
        Properties mergedProperties = new Properties();
        // All three readers are queried here before the flags are checked. The flags only decide
        // which of these results get merged.
        Properties localI18nProperties = local.getApplicationI18nProperties(baseName, locale);
        Properties remote18nProperties = remote.getApplicationI18nProperties(baseName, locale);
        Properties remoteAppGroupI18nProperties = group.getApplicationI18nProperties(baseName, locale);

        // LOCAL_FIRST merges group, remote, local, so local keys win. Otherwise local goes in
        // first and remote keys win.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            if (isRemoteConfigOn) {
                if (isGroupConfigOn && remoteAppGroupI18nProperties != null) {
                    mergedProperties.putAll(remoteAppGroupI18nProperties);
                }
                if (remote18nProperties != null) {
                    mergedProperties.putAll(remote18nProperties);
                }
            }
            if (localI18nProperties != null) {
                mergedProperties.putAll(localI18nProperties);
            }
        } else {
            if (localI18nProperties != null) {
                mergedProperties.putAll(localI18nProperties);
            }
            if (isRemoteConfigOn) {
                if (isGroupConfigOn && remoteAppGroupI18nProperties != null) {
                    mergedProperties.putAll(remoteAppGroupI18nProperties);
                }
                if (remote18nProperties != null) {
                    mergedProperties.putAll(remote18nProperties);
                }
            }
        }
        return mergedProperties;

    }

    /**
     * Module variant of the i18n merge. groupName is passed to all three readers, including the
     * group reader, and the merge precedence matches getApplicationI18nProperties.
     */
    @Override
    public Properties getModuleI18nProperties(String groupName, String baseName, Locale locale) {
        Properties mergedProperties = new Properties();
        // As in the application variant, all three readers are asked up front regardless of the
        // flags.
        Properties localGroupI18nProperties = local.getModuleI18nProperties(groupName, baseName, locale);
        Properties remoteGroup18nProperties = remote.getModuleI18nProperties(groupName, baseName, locale);
        Properties remoteAppGroupGroupI18nProperties = group.getModuleI18nProperties(groupName, baseName, locale);

        // Same as the application merge: local is merged last, and so wins, only under
        // LOCAL_FIRST.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            if (isRemoteConfigOn) {
                if (isGroupConfigOn && remoteAppGroupGroupI18nProperties != null) {
                    mergedProperties.putAll(remoteAppGroupGroupI18nProperties);
                }
                if (remoteGroup18nProperties != null) {
                    mergedProperties.putAll(remoteGroup18nProperties);
                }
            }
            if (localGroupI18nProperties != null) {
                mergedProperties.putAll(localGroupI18nProperties);
            }
        } else {
            if (localGroupI18nProperties != null) {
                mergedProperties.putAll(localGroupI18nProperties);
            }
            if (isRemoteConfigOn) {
                if (isGroupConfigOn && remoteAppGroupGroupI18nProperties != null) {
                    mergedProperties.putAll(remoteAppGroupGroupI18nProperties);
                }
                if (remoteGroup18nProperties != null) {
                    mergedProperties.putAll(remoteGroup18nProperties);
                }
            }
        }
        return mergedProperties;

    }

    /**
     * String lookups test != null instead of isNotBlank, so an empty string from a reader counts
     * as a hit and ends the search.
     */
    public String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {
        String resourceBundleString = null;

        // Local, then remote if on, then group if both flags are on. The group value is returned
        // unchecked.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            resourceBundleString = local.getString(cl, baseName, locale, key, patternArguments);
            if (resourceBundleString != null) {
                return resourceBundleString;
            } else {
                if (isRemoteConfigOn) {
                    resourceBundleString = remote.getString(cl, baseName, locale, key, patternArguments);
                    if (resourceBundleString != null) {
                        return resourceBundleString;
                    } else {
                        if (isGroupConfigOn) {
                            resourceBundleString = group.getGroupString(cl, baseName, locale, key, patternArguments);
                        }
                    }
                }

            }
        } else {
            // Remote-first: a non-null remote value returns at once.
            if (isRemoteConfigOn) {
                resourceBundleString = remote.getString(cl, baseName, locale, key, patternArguments);
                if (resourceBundleString != null) {
                    return resourceBundleString;
                }
                // When group is off, the value stays remote's null, so the check below fails and
                // local answers.
                if (isGroupConfigOn) {
                    resourceBundleString = group.getGroupString(cl, baseName, locale, key, patternArguments);
                }

                // Catches a group hit; a null from both remote and group falls through to local.
                if (resourceBundleString != null) {
                    return resourceBundleString;
                }
            }
            // Local is the final fallback, reached when remote is off or when neither remote nor
            // group found the key.
            resourceBundleString = local.getString(cl, baseName, locale, key, patternArguments);
        }

        return resourceBundleString;
    }

    /**
     * Module i18n string.
     *
     * @param moduleName       -> Module name
     * @param baseName         -> i18n baseName
     * @param key              -> i18n message key for the value
     * @param patternArguments -> Arguments
     */
    public String getModuleString(String moduleName, String baseName, String key, Object... patternArguments) {
        // Starts null, so the method can return null when no reader asked has the key.
        String moduleString = null;

        // Local, remote, then group, each tested with != null. The group call drops moduleName, so
        // one group entry answers every module for that baseName and key.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            moduleString = local.getModuleString(moduleName, baseName, key, patternArguments);
            if (moduleString != null) {
                return moduleString;
            } else {
                if (isRemoteConfigOn) {
                    moduleString = remote.getModuleString(moduleName, baseName, key, patternArguments);
                    if (moduleString != null) {
                        return moduleString;
                    } else {
                        if (isGroupConfigOn) {
                            moduleString = group.getGroupModuleString(baseName, key, patternArguments);
                        }
                    }

                }
            }
        } else {
            // Remote-first with the same null-based fall-through as getString: remote, then group
            // if on, then local.
            if (isRemoteConfigOn) {
                moduleString = remote.getModuleString(moduleName, baseName, key, patternArguments);
                if (moduleString != null) {
                    return moduleString;
                }
                if (isGroupConfigOn) {
                    moduleString = group.getGroupModuleString(baseName, key, patternArguments);
                }

                if (moduleString != null) {
                    return moduleString;
                }
            }

            moduleString = local.getModuleString(moduleName, baseName, key, patternArguments);
        }

        return moduleString;
    }

    /**
     * Application-level strings follow the same three-source, null-terminated chain as
     * getModuleString, minus the module argument.
     */
    public String getApplicationString(String baseName, String key, Object... patternArguments) {
        String applicationString = null;

        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            applicationString = local.getApplicationString(baseName, key, patternArguments);
            if (applicationString != null) {
                return applicationString;
            } else {
                if (isRemoteConfigOn) {
                    applicationString = remote.getApplicationString(baseName, key, patternArguments);
                    if (applicationString != null) {
                        return applicationString;
                    } else {
                        if (isGroupConfigOn) {
                            applicationString = group.getGroupApplicationString(baseName, key, patternArguments);
                        }
                    }

                }
            }
        } else {
            // Group is asked only if remote gives null and group is on; if both give null, local
            // answers.
            if (isRemoteConfigOn) {
                applicationString = remote.getApplicationString(baseName, key, patternArguments);
                if (applicationString != null) {
                    return applicationString;
                }

                if (isGroupConfigOn) {
                    applicationString = group.getGroupApplicationString(baseName, key, patternArguments);
                }

                if (applicationString != null) {
                    return applicationString;
                }
            }
            applicationString = local.getApplicationString(baseName, key, patternArguments);
        }

        return applicationString;
    }

    /**
     * Platform strings have two sources; the group reader is never asked.
     */
    public String getPlatformString(String baseName, String key, Object... patternArguments) {
        String platformString = null;

        // Local first; on null, remote's value is returned if remote is on, and otherwise the null
        // from local is returned.
        if (ConfigPolicy.LOCAL_FIRST.equals(policy)) {
            platformString = local.getPlatformString(baseName, key, patternArguments);
            if (platformString != null) {
                return platformString;
            } else {
                if (isRemoteConfigOn) {
                    platformString = remote.getPlatformString(baseName, key, patternArguments);
                }
            }
        } else {
            // A non-null remote value wins; local answers in every other case.
            if (isRemoteConfigOn) {
                platformString = remote.getPlatformString(baseName, key, patternArguments);
                if (platformString != null) {
                    return platformString;
                }
            }

            platformString = local.getPlatformString(baseName, key, patternArguments);
        }

        return platformString;
    }

    public ConfigPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(ConfigPolicy policy) {
        this.policy = policy;
    }

    public boolean isRemoteConfigOn() {
        return isRemoteConfigOn;
    }

    public void setRemoteConfigOn(boolean isRemoteConfigOn) {
        this.isRemoteConfigOn = isRemoteConfigOn;
    }

    public boolean isGroupConfigOn() {
        return isGroupConfigOn;
    }

    public void setGroupConfigOn(boolean isGroupConfigOn) {
        this.isGroupConfigOn = isGroupConfigOn;
    }


    /**
     * Replaces all three settings at once; init calls it on the shared instance. Each lookup reads
     * these fields when it runs, so changes apply to the next call.
     */
    public void setSetting(ConfigPolicy policy, boolean isRemoteConfigOn, boolean isGroupConfigOn) {
        this.setPolicy(policy);
        this.setRemoteConfigOn(isRemoteConfigOn);
        this.setGroupConfigOn(isGroupConfigOn);
    }

    /**
     * Inner (non-static) placeholder used as the local source when none is given. Every method
     * returns null, so string lookups fall through to remote or group, and the merge lookups add
     * nothing for local.
     */
    class NullValueReader implements BaseReader {

        @Override
        public Properties getProperties(String path, String propertiesNameWithoutExtension) {
            return null;
        }

        @Override
        public String getModuleResource(String module, String nameWithoutExtension, Extension extension) {
            return null;
        }

        @Override
        public String getApplicationResource(String nameWithoutExtension, Extension extension) {
            return null;
        }

        @Override
        public String getPlatformResource(String fileBaseName, Extension fileExtension) {
            return null;
        }

        @Override
        public String getResource(String resourceBaseName, Extension resourceExtension) {
            return null;
        }

        @Override
        public String getPlatformString(String baseName, String key, Object... patternArguments) {
            return null;
        }

        @Override
        public String getApplicationString(String baseName, String key, Object... patternArguments) {
            return null;
        }

        @Override
        public String getModuleString(String moduleName, String baseName, String key, Object... patternArguments) {
            return null;
        }

        @Override
        public String getString(ClassLoader cl, String baseName, Locale locale, String key, Object... patternArguments) {
            return null;
        }

        @Override
        public String getLog4j2Xml() {
            return null;
        }

        @Override
        public String getPlatformModuleSpringXml(String module, String xmlNameWithoutExtension) {
            return null;
        }

        @Override
        public String getModuleSpringXml(String module, String xmlNameWithoutExtension) {
            return null;
        }

        @Override
        public String getApplicationSpringXml(String xmlNameWithoutExtension) {
            return null;
        }

        @Override
        public String getPlatformSpringXml(String xmlNameWithoutExtension) {
            return null;
        }

        @Override
        public Properties getApplicationI18nProperties(String baseName, Locale locale) {
            return null;
        }

        @Override
        public Properties getModuleI18nProperties(String moduleName, String baseName, Locale locale) {
            return null;
        }

    }
}
