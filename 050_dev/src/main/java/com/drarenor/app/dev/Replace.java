/*
 * Applies literal text replacements, listed in replace.properties, to properties files under an
 * application folder. main resolves the application path, loads the replacement list into the
 * shared static field through getProperties, then reads, changes and rewrites each named file in
 * turn.
 */
package com.drarenor.app.dev;

import com.drarenor.app.module.utils.DWResourceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

public class Replace {
	
		public static Properties properties;
		public static char envFolderSlash = File.separatorChar;

		/**
		 * These paths are relative and main prefixes them with the application path.
		 */
		public final static String propertiesPath = "WEB-INF" + envFolderSlash + "properties";
		public final static String replacePropertiesPath = propertiesPath + envFolderSlash + "replace.properties";
		
		public final static String dwSysPropertiesPath = "WEB-INF" + envFolderSlash + "implementation" + envFolderSlash + "DWSys";
		
		/**
		 * 依照 replace.properties 設定, 於指定的 properties 檔案中取代文字
		 * 	每筆設定值以 tab 分隔: 檔案名稱, 原文字, 新文字; DWSys.properties 位於 implementation/DWSys 資料夾
		 * 	第一個執行參數可指定 application 路徑, 未指定時由 class 根目錄推算 /WebContent 路徑
		 */
		public static void main(String[] args) throws IOException {
			
			String envAppPath = getEnvAppPath(args);
	
			String fullPropertiesPath = envAppPath + envFolderSlash +  propertiesPath;
			String fullReplacePropertiesPath = envAppPath + envFolderSlash +  replacePropertiesPath;
			String fullDWSysPropertiesPath = envAppPath + envFolderSlash +  dwSysPropertiesPath;
	
			properties = getProperties(fullReplacePropertiesPath);
			Set<Object> keySet = properties.keySet();
			for (Object key : keySet) {
				String replace = properties.get(key).toString();
				// Each value needs at least three tab-separated parts; for example
				// "a.properties\tfoo\tbar" changes foo to bar in WEB-INF/properties/a.properties.
				String[] replaceArr = replace.split("\t");
				
				String targetPropertiesFile = null;
				// Only this exact file name is read from implementation/DWSys.
				if(replaceArr[0].equals("DWSys.properties")) {
					targetPropertiesFile = fullDWSysPropertiesPath + envFolderSlash + replaceArr[0];
				} else {
					targetPropertiesFile = fullPropertiesPath + envFolderSlash + replaceArr[0];
				}
				
				FileReader fr = new FileReader(targetPropertiesFile);
		        BufferedReader br = new BufferedReader(fr);
		        FileWriter fw = null;
		        
				String s = "", newContent = "";
				while ((s = br.readLine()) != null) {
		            // String.replace is literal and hits every occurrence, and each line is
		            // re-joined with "\n", so the rewritten file uses "\n" endings and ends with
		            // one.
		            newContent += s.replace(replaceArr[1], replaceArr[2]) + "\n";
		        }
				
		        // The writer is opened only after the whole file has been read, because opening a
		        // FileWriter truncates the file.
		        fw = new FileWriter(targetPropertiesFile);
				fw.write(newContent);

	            fr.close();
	            br.close();
	            fw.close();
			}
			
			System.out.println("Done!");
		}
		
		public static String getEnvAppPath(String[] args) {
			
			String envAppPath =null;
			if (args.length > 0) {
				envAppPath = args[0];
			} else {
				String classParentRootURL = DWResourceUtils.getClassRootPathParentFolder().getPath();
				// replaceAll takes "target" as a regex and swaps every match in the path, not only
				// the last folder.
				envAppPath = classParentRootURL.replaceAll("target", "WebContent");
			}
			
			return envAppPath;
		}	
		
		public static Properties getProperties(String envReplacePropertiesPath) {
			
			try {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(envReplacePropertiesPath));
				properties = new Properties();
				properties.load(bufferedReader);
				bufferedReader.close();
			} catch (Exception e) {
				 // On any exception it only prints, then returns the static field as it stands.
				 System.out.println("getProperties, open file failed -> " + envReplacePropertiesPath + ", error message ->" + e.getMessage());
			}			
			return properties;
		}
	
	}
