/*
 * Reads cipher settings from arguments and builds a matching JDK decryptor, encryptor and key. It
 * defaults to AES with 128-bit key and IV sizes and no password. The factory turns system
 * properties into key=value strings so the same parsing can run on them.
 */
package com.drarenor.app.common.launcher;

import io.xjar.XConstants;
import io.xjar.XDecryptor;
import io.xjar.XEncryptor;
import io.xjar.XJdkDecryptor;
import io.xjar.XJdkEncryptor;
import io.xjar.XKit;
import io.xjar.key.XKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 启动器
 * <li>读取启动器初始化参数并初始化启动器。</li>
 */
public class DWXLauncher implements XConstants {

	/**
	 * Kept unchanged so the launched main class receives the same arguments.
	 */
	public final String[] args;

	public final XDecryptor xDecryptor;

	public final XEncryptor xEncryptor;

	public final XKey xKey;

	// 启动参数中的密码前缀
	public static String XCLASS_PASSWORD= "--xclass.password=";

	/**
	 * 根据启动参数以及启动参数key值初始化
	 *
	 * @param args
	 * @throws Exception
	 */
	public DWXLauncher(String... args) throws Exception {
		this.args = args;
		String algorithm = "AES";
		int keysize = 128;
		int ivsize = 128;
		String password = null;
		// The prefix match ignores case while values keep theirs; a repeated option overrides
		// earlier ones.
		for (String arg : args) {
			if (arg.toLowerCase().startsWith("--xjar.algorithm=")) {
				algorithm = arg.substring("--xjar.algorithm=".length());
			}
			if (arg.toLowerCase().startsWith("--xjar.keysize=")) {
				// A non-numeric size makes Integer.valueOf throw NumberFormatException, which
				// aborts construction.
				keysize = Integer.valueOf(arg.substring("--xjar.keysize=".length()));
			}
			if (arg.toLowerCase().startsWith("--xjar.ivsize=")) {
				ivsize = Integer.valueOf(arg.substring("--xjar.ivsize=".length()));
			}
			if (arg.toLowerCase().startsWith(XCLASS_PASSWORD)) {
				password = arg.substring(XCLASS_PASSWORD.length());
			}
		}
		this.xDecryptor = new XJdkDecryptor(algorithm);
		this.xEncryptor = new XJdkEncryptor(algorithm);
		this.xKey = XKit.key(algorithm, keysize, ivsize, password);
	}

	public static DWXLauncher generateDWXLauncherFromSystemProperties() throws Exception{
		Properties prop = System.getProperties();
		List<String> args = new ArrayList<String>();
		// Only properties named with the option prefixes match; property "--xjar.keysize" with
		// value "256", as setArgToSystemProperty stores it, rejoins as "--xjar.keysize=256".
		for(Map.Entry<Object, Object> entry :prop.entrySet()){
			args .add(entry.getKey()+"="+entry.getValue());
		}
		DWXLauncher launcher = new DWXLauncher(args.toArray(new String[args.size()]));
		return launcher;
	}
}
