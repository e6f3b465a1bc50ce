/*
 * Extends XJar's URL handler without changing its behaviour, adding a static factory that passes
 * the decryptor, encryptor, key and class loader straight to the superclass constructor.
 */
package com.drarenor.app.common;

import io.xjar.XDecryptor;
import io.xjar.XEncryptor;
import io.xjar.jar.XJarURLHandler;
import io.xjar.key.XKey;

public class DWXJarURLHandler extends XJarURLHandler {

	public DWXJarURLHandler(XDecryptor decryptor, XEncryptor encryptor, XKey xKey, ClassLoader classLoader)
			throws Exception {
		super(decryptor, encryptor, xKey, classLoader);
	}
	
	public static DWXJarURLHandler getInstance(XDecryptor decryptor, XEncryptor encryptor, XKey xKey, ClassLoader classLoader) throws Exception{
		// Each call builds a new handler, and any exception from the superclass constructor
		// propagates.
		DWXJarURLHandler handler = new DWXJarURLHandler(decryptor,encryptor,xKey,classLoader);
		return handler;
	}
	
}
