package com.drarenor.gateway.token.exception;

import com.drarenor.app.container.exceptions.DWException;

/**
 * 使用者 token 未通过 IAM 验证(10901: 没有 token, 10902: IAM 拒绝)
 */
public class DWTokenVerifyFailedException extends DWException {

	private static final long serialVersionUID = 1L;

	/**
	 * message is the localized text TokenService takes from the application resource bundle.
	 */
	public DWTokenVerifyFailedException(String errorCode, String message) {
		super(errorCode, message);
	}
}
