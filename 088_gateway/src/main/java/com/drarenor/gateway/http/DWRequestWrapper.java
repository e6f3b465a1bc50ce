/*
 * Reads the whole body into memory once, in the constructor, and serves every getInputStream and
 * getReader call from that byte array. Filters and the controller can therefore each read the body
 * from its start.
 */
package com.drarenor.gateway.http;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * 读入请求内容(body)并保留, 之后仍可再次读取
 */
public class DWRequestWrapper extends HttpServletRequestWrapper {

	private final byte[] body;

	public DWRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		// When the request is already a DWRequestWrapper, its array is reused rather than copied
		// again, so both wrappers share one array.
		this.body = (request instanceof DWRequestWrapper) ? ((DWRequestWrapper) request).getBody()
				: StreamUtils.copyToByteArray(request.getInputStream());
	}

	public byte[] getBody() {
		return this.body;
	}

	@Override
	public ServletInputStream getInputStream() {
		// Each call makes a new stream at position zero, so earlier reads do not use up the body.
		ByteArrayInputStream input = new ByteArrayInputStream(this.body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return input.read();
			}

			@Override
			public boolean isFinished() {
				// available() counts the unread bytes, so an empty body is finished at once.
				return input.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				// Listener-driven reading is not supported; the bytes are already in memory and
				// isReady always answers true.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() {
		String encoding = getCharacterEncoding();
		// Falls back to UTF-8 when the request declares no encoding; an unknown encoding name
		// makes Charset.forName throw.
		return new BufferedReader(new InputStreamReader(getInputStream(),
				encoding == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(encoding)));
	}
}
