/*
 * Starts a standalone server whose arguments, written as key:value or as a bare "c", are parsed
 * into a map and then topped up from an optional start properties file. start creates an optional
 * console window and registers a shutdown hook. It then runs startCore on a thread named "server",
 * which logs the class path and loads the comma-separated Spring XML files into a context. The
 * calling thread then blocks, either reading console lines until "q" ends the process or waiting
 * forever. On JVM shutdown the hook closes the Spring context held by SpringContextUtils, if there
 * is one.
 */
package com.drarenor.app.server;

import com.drarenor.app.common.DWPathUtils;
import com.drarenor.app.common.DWPropertiesUtils;
import com.drarenor.app.common.DWResourceUtils;
import com.drarenor.app.common.config.ConfigPool;
import com.drarenor.app.common.config.local.DWI18nPropertiesLocalReader;
import com.drarenor.app.common.config.local.LocalReader;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.StopWatch;

public class DWServer{

	private static final String ARGUMENT_TITLE = "title";
	private static final String ARGUMENT_CONSOLE_MODE = "console";
	private static final String ARGUMENT_SPRING_CONFIG_FILE_NAME = "springconfigfilename";
	private static final String ARGUMENT_START_PROPERTIES_FILE_NAME = "starpropertiesfilename";
	private static final String CONSOLE_MODE = "c";
	private static final String NONE_CONSOLE_MODE = "n";
	
	protected static Log log = LogFactory.getLog(DWServer.class);

	public static String getTitleArgument(String title) {
		return ARGUMENT_TITLE + ":" + title;
	}

	public static String getConsoleModeArgument(boolean consoleMode) {
		String consoleModeValue = consoleMode ? CONSOLE_MODE : NONE_CONSOLE_MODE;
		return ARGUMENT_CONSOLE_MODE + ":" + consoleModeValue;
	}

	public static String getSpringConfigFileNameArgument(String springConfigFileName) {
		if (springConfigFileName == null || springConfigFileName.isEmpty()) {
			return null;
		}

		return ARGUMENT_SPRING_CONFIG_FILE_NAME + ":" + springConfigFileName;
	}
	
	public static String getStartPropertiesFilenameArgument(String startPropertiesFileName) {
		if (startPropertiesFileName == null || startPropertiesFileName.isEmpty()) {
			return null;
		}

		return ARGUMENT_START_PROPERTIES_FILE_NAME + ":" + startPropertiesFileName;
	}
	
	private DWConsole _console;

	private Map<String, String> _arguments;

	/**
	 * True for a bare "c" argument in any case, or for "console:c"; the value after "console:" is
	 * compared case-sensitively, so "console:C" does not select console mode.
	 */
	private boolean isConsoleMode() {
		String value = (String) _arguments.get(ARGUMENT_CONSOLE_MODE);
		return CONSOLE_MODE.equals(value);
	}

	/**
	 * Stand alone app.
	 */
	public static void main(String[] args) {
		
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
		// These are added after the caller's arguments, so they replace any title or
		// springconfigfilename given on the command line: with "title:X" passed in, the later
		// "title:Drarenor Schedule Server" overwrites X in the map.
		arguments.add(getTitleArgument("Drarenor Schedule Server"));
		arguments.add(getSpringConfigFileNameArgument("spring-config.xml"));
		
		DWServer server = new DWServer();
		server.start(arguments);
	}

	public final void start(List<String> args) {

		// The platform files (start properties, Spring XML) are read through the local ConfigPool.
		ConfigPool.setInstance(new ConfigPool(new LocalReader(new DWI18nPropertiesLocalReader())));
		// Runs after the ConfigPool is installed because initializeArguments reads the start
		// properties file.
		this.initializeArguments(args);
		this.start();
	}

	// Pre: arguments must be initialized!
	private final void start() {
		if (this.isConsoleMode()) {
			_console = new DWConsole(_arguments.get(ARGUMENT_TITLE));
		}

		// Registered before the server thread starts, so exiting through "q" or a signal runs
		// shutdown and closes any Spring context.
		this.addShutdownHook();

		Runnable serverRunner = new Runnable() {

			@Override
			public void run() {
				StopWatch stopWatch = new StopWatch("Drarenor Schedule Server Stop Watch");
				stopWatch.start("server start");
				log.info("Server starting...");
				DWServer.this.startCore();
				stopWatch.stop();
				long diffs = stopWatch.getLastTaskTimeMillis();
				log.info("Server startup in " + diffs + " ms");
			}
		};

		Thread serverThread = new Thread(serverRunner, "server"); // Server thread
		serverThread.start();

		// The calling thread blocks here for the life of the process while the server thread does
		// the startup work.
		if (this.isConsoleMode()) {
			this.scanConsole();
		} else {
			this.waitServer();
		}
	}

	private void applyPropertiesToArguments(){
		
		if(_arguments.containsKey(ARGUMENT_START_PROPERTIES_FILE_NAME) == false){
			return;
		}
		
		String propertiesFileName = _arguments.get(ARGUMENT_START_PROPERTIES_FILE_NAME);
		if(propertiesFileName == null || propertiesFileName.isEmpty()){
			return;
		}
		
		try {
			
			Properties serverStartProperties = DWPropertiesUtils.getPlatformProperties(propertiesFileName);
			for(Object key: serverStartProperties.keySet()){
				
				if(key == null){
					continue;
				}
				
				// Command-line values win: a file entry is skipped when its lowercased key is
				// already in the map, and otherwise it is stored under the key as written in the
				// file.
				String keyString = key.toString().toLowerCase();
				if(_arguments.containsKey(keyString)){
					continue;
				}
				
				String value = serverStartProperties.getProperty(key.toString());
				_arguments.put(key.toString(), value);
			}
		} catch (Exception e) {
			// A missing or unreadable file is only logged, and startup continues with the
			// arguments gathered so far.
			StringBuilder message = new StringBuilder();
			message.append("initializeArguments read file:");
			message.append(propertiesFileName).append(" failed!");
			log.error(message.toString(), e);
		}
	}
	
	private void initializeArguments(List<String> args) {
		_arguments = new HashMap<String, String>();

		if (args == null) {
			return;
		}

		for (String argument : args) {
			if (argument == null || argument.isEmpty()) {
				continue;
			}

			// A bare "c", in any case, switches on console mode without needing a key.
			if (CONSOLE_MODE.equals(argument.toLowerCase())) {
				_arguments.put(ARGUMENT_CONSOLE_MODE, CONSOLE_MODE);
				continue;
			}

			// An argument without ':' throws ArrayIndexOutOfBounds on parts[1]. Only the first
			// ':' separates key and value, e.g. "a:b:c" stores "b:c".
			String[] parts = argument.split(":", 2);
			_arguments.put(parts[0].toLowerCase(), parts[1]);
		}

		// Runs last so that the start properties file name can come from the arguments parsed
		// above.
		this.applyPropertiesToArguments();
	}

	private void scanConsole() {
		if (_console != null) {

			Scanner scanner = _console.getScanner();

			while (true) { // typing "q" exits the process
				String command = scanner.nextLine();
				if ("q".equals(command)) {
					// System.exit triggers the shutdown hook, which closes the Spring context.
					System.exit(0);
				}
			}
		}
	}

	private void waitServer() {
		// Keeps the main thread alive when there is no console input; the loop re-enters wait
		// after any wakeup or exception, so this method never returns.
		synchronized (DWServer.class) {
			while (true) {
				try {
					DWServer.class.wait();
				} catch (Throwable e) {
				}
			}
		}
	}

	private void addShutdownHook() {

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				log.info(">>> java runtime shutdown hook <<<");
				DWServer.this.shutdown();
			}
		});
	}

	protected void startCore() {
		String classRootPath = DWPathUtils.getApplicationLibPath();
		log.info("class path =" + classRootPath);

		this.logSystemLibraries();
		this.startSpring();
	}

	private void logSystemLibraries() {
		// Since Java 9 the system class loader is no URLClassLoader; its libraries are the entries
		// of java.class.path.
		String[] urls = System.getProperty("java.class.path").split(File.pathSeparator);

		// Entries are numbered from 1 and joined with no separator, e.g. the Unix class path
		// "a.jar:b.jar" gives ">library 1.a.jar>library 2.b.jar".
		int i = 0;
		StringBuilder libraries = new StringBuilder();
		for (String url : urls) {
			i++;
			libraries.append(">library ").append(i).append(".");
			libraries.append(url);
		}

		log.debug(libraries.toString());
	}

	protected void startSpring() {
		this.loadSpringConfig();
	}

	@SuppressWarnings("resource")
	protected void loadSpringConfig() {
		String springConfigFileName = _arguments.get(ARGUMENT_SPRING_CONFIG_FILE_NAME);

		if (springConfigFileName == null || springConfigFileName.isEmpty()) {
			return;
		}

		// Several files may be given as a comma-separated list, e.g. "a.xml,b.xml", and all of
		// them go into one context.
		String[] springConfigFileNames = springConfigFileName.split(",");

		String[] configArray = new String[springConfigFileNames.length];
		for (int i = 0; i < springConfigFileNames.length; i++) {

			String eachConfigFileName = springConfigFileNames[i];
			File springConfigFile = DWResourceUtils.getPlatformResource(eachConfigFileName);

			if (springConfigFile == null || !springConfigFile.isFile()) {
				log.error("Spring config:" + eachConfigFileName + " not found!");
				// One missing file aborts the whole load, so no context is created even if the
				// other files exist.
				return;
			}

			log.info("> " + i + ". Spring config: " + eachConfigFileName + " found!");

			// The "file:" prefix makes the context load the resolved absolute path from the file
			// system rather than from the class path.
			String configPath = "file:" + springConfigFile.getAbsolutePath();
			configArray[i] = configPath;
		}

		// The true argument refreshes the context at once, creating its beans on this thread; the
		// context is not kept in this class.
		new ClassPathXmlApplicationContext(configArray, true);
	}

	public final void shutdown() {
		log.info(">>> starting Server shutdown process...");
		try {
			this.shutdownCore();
		} finally {
			// Cleared in finally so the console reference is dropped even when closing Spring
			// throws.
			_console = null;
		}

		log.info(">>> shutdown completed!");
	}

	protected void shutdownCore() {
		this.shutdowSpring();
	}

	/**
	 * The context comes from SpringContextUtils; there is none when no Spring config was loaded.
	 */
	protected void shutdowSpring() {

		if (SpringContextUtils.getContext() == null) {
			return;
		}
		log.info("> close Spring context...");
		((ClassPathXmlApplicationContext) SpringContextUtils.getContext()).close();
	}
}
