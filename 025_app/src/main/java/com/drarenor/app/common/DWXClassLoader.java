/*
 * Loads classes and resources from the given URLs. When it is built with a decryptor, encryptor
 * and key, it rewrites every resource URL it finds so that reading that URL goes through one
 * XJarURLHandler owned by the loader. findResource and findResources pass their results through
 * decrypting, and in that mode findClass reads the class bytes itself from such a URL. With the
 * two-argument constructor the handler is null, and each override falls back to plain
 * URLClassLoader behaviour.
 */
package com.drarenor.app.common;

import io.xjar.XDecryptor;
import io.xjar.XEncryptor;
import io.xjar.jar.XJarURLHandler;
import io.xjar.key.XKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 可载入加密 jar 包的类装载器. 以解密器与密钥建立时, 资源与类经由 XJarURLHandler 读取,
 * jar 包中列于 XJAR-INF/INDEXES.IDX 的加密条目在读取时解密; 未提供解密器时与 URLClassLoader 相同.
 */
public class DWXClassLoader extends URLClassLoader {

	private final XJarURLHandler xJarURLHandler;

	public DWXClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.xJarURLHandler = null;
	}

	public DWXClassLoader(URL[] urls, ClassLoader parent, XDecryptor xDecryptor, XEncryptor xEncryptor, XKey xKey) throws Exception {
		super(urls, parent);
		this.xJarURLHandler = new XJarURLHandler(xDecryptor, xEncryptor, xKey, this);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Without a handler the class bytes need no special reading, so the parent implementation
		// finds and defines the class.
		if (this.xJarURLHandler == null) {
			return super.findClass(name);
		}
		// This goes through this class's own findResource, so the URL already carries the handler;
		// for example a.b.C is looked up as a/b/C.class.
		URL url = this.findResource(name.replace('.', '/') + ".class");
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		try (InputStream in = url.openStream()) {
			byte[] bytes = in.readAllBytes();
			return this.defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	public URL findResource(String name) {
		return this.decrypting(super.findResource(name));
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		List<URL> urls = new ArrayList<>();
		for (URL url : Collections.list(super.findResources(name))) {
			urls.add(this.decrypting(url));
		}
		return Collections.enumeration(urls);
	}

	private URL decrypting(URL url) {
		if (url == null || this.xJarURLHandler == null) {
			return url;
		}
		try {
			// Keeps the protocol, host, port and file of the found URL but attaches the handler,
			// so openStream on the result is served by it; if the URL can't be rebuilt, the plain
			// one is returned.
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile(), this.xJarURLHandler);
		} catch (MalformedURLException e) {
			return url;
		}
	}
}
