/*
 * Value passed to TokenService.generateToken; profile and result are fixed at construction, while
 * subject and expiration are set afterwards.
 */
package com.drarenor.gateway.token;

import java.util.Date;
import java.util.Map;

/**
 * 服务端签发的 JWT 的内容: 使用者资讯、登入结果、主题与签发/到期时间(签发时间为建立时)
 */
public class JwtTokenBean<T> {

	private final Map<String, Object> profile;
	private final T result;
	/**
	 * Taken when the bean is created, not when the token is signed.
	 */
	private final Date issuedAt = new Date();
	private String subject;
	/**
	 * Stays null until setExpiration is called, and generateToken passes it on unchanged.
	 */
	private Date expiration;

	public JwtTokenBean(Map<String, Object> profile, T result) {
		this.profile = profile;
		this.result = result;
	}

	public Map<String, Object> getProfile() {
		return profile;
	}

	public T getResult() {
		return result;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getIssuedAt() {
		return issuedAt;
	}

	public Date getExpiration() {
		return expiration;
	}

	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
}
