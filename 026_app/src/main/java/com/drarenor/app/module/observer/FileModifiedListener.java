/*
 * Polls the application module folders from a daemon thread and notifies Observable observers with
 * a map naming each module whose file fingerprint changed. The singleton takes its first snapshot
 * in the constructor, so files present at startup raise no event. check then compares each new
 * scan with the stored map while holding the object's lock.
 */
package com.drarenor.app.module.observer;

import com.drarenor.app.module.spring.DWModuleSpringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 模块热更新: 每隔几秒检查应用层(应用、行业、客制)模块文件夹里的文件(lib 的 jar 包与 conf 配置档),
 * 某个模块的文件新增、删除或修改时, 以 {"moduleName": 模块名} 通知观察者(如 DWContainerContext).
 */
@SuppressWarnings("deprecation")
public class FileModifiedListener extends Observable {

	private static final Log log = LogFactory.getLog(FileModifiedListener.class);

	private static final long CHECK_INTERVAL_MILLIS = 5000L;

	private static FileModifiedListener instance;

	/** 模块名 -> 模块文件的指纹(文件数与最后修改时间) */
	private final Map<String, Long> moduleStamps = new HashMap<>();

	private FileModifiedListener() {
		this.moduleStamps.putAll(this.scan());
		Thread watcher = new Thread(this::watch, "dw-module-file-modified-listener");
		// A daemon thread never keeps the JVM alive on its own.
		watcher.setDaemon(true);
		watcher.start();
	}

	public static synchronized FileModifiedListener getInstance() {
		if (instance == null) {
			instance = new FileModifiedListener();
		}
		return instance;
	}

	private void watch() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(CHECK_INTERVAL_MILLIS);
				this.check();
			} catch (InterruptedException e) {
				// Restoring the interrupt flag ends the while loop; any other exception is only
				// logged, and polling goes on.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				log.error("FileModifiedListener check failed", e);
			}
		}
	}

	synchronized void check() {
		Map<String, Long> stamps = this.scan();
		for (Map.Entry<String, Long> item : stamps.entrySet()) {
			// A module seen for the first time has no stored stamp, so it counts as changed too; a
			// module folder that disappears is not reported, because only the new scan's keys are
			// visited.
			if (!item.getValue().equals(this.moduleStamps.get(item.getKey()))) {
				this.moduleStamps.put(item.getKey(), item.getValue());
				log.info("module files modified: " + item.getKey());
				this.setChanged();
				// setChanged must come before notifyObservers, which clears the flag; one
				// notification goes out per changed module, each carrying its own mutable map.
				this.notifyObservers(new HashMap<>(Collections.singletonMap("moduleName", item.getKey())));
			}
		}
	}

	private Map<String, Long> scan() {
		Map<String, Long> stamps = new HashMap<>();
		for (String modulePath : DWModuleSpringUtils.getApplicationModulePaths()) {
			File[] moduleFolders = new File(modulePath).listFiles(File::isDirectory);
			if (moduleFolders != null) {
				for (File moduleFolder : moduleFolders) {
					stamps.put(moduleFolder.getName(), stamp(moduleFolder));
				}
			}
		}
		return stamps;
	}

	private static long stamp(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.lastModified();
		}
		// Mixes the child count, this entry's lastModified and each child's stamp, taken in
		// listFiles order, with base 31. For a plain file listFiles is null, so its lastModified
		// alone is the stamp. Overflow just wraps around.
		long stamp = 31L * children.length + file.lastModified();
		for (File child : children) {
			stamp = 31L * stamp + stamp(child);
		}
		return stamp;
	}
}
