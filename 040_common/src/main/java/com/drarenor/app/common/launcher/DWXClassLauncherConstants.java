/*
 * Argument prefixes the launcher matches, and the marker it stores as a system property.
 */
package com.drarenor.app.common.launcher;

public interface DWXClassLauncherConstants {
	String XCLASS_MAINCLASS = "--xclass.mainclass=";
	
	String XCLASS_LAUNCHER_KEY = "--xclass.launcher";
	
	String XCLASS_LAUNCHER = XCLASS_LAUNCHER_KEY + "=true";
}
