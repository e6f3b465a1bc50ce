/*
 * Bindable settings for the operation-log pointcut, an AspectJ expression and an advisor order,
 * each with a default.
 */
package com.drarenor.app.log.operation.config;

/**
 * 操作日誌 AOP 切入點的設定, 由 dap.dwlog.operation.aop.pointcut.* 綁定.
 * 預設切入標註 DWLogOperation 的方法; order 小於服務日誌切面(最低優先), 讓操作日誌包在外層.
 */
public class DWLogOperationPointcutProperties {

	/**
	 * A replaced expression may match methods without DWLogOperation; the interceptor lets such
	 * calls proceed without a log.
	 */
	private String expression = "@annotation(com.drarenor.app.log.operation.annotation.DWLogOperation)";

	/**
	 * With the default 0 this advice sorts before any advice with a higher order, making it the
	 * outer one.
	 */
	private int order = 0;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public String toString() {
		return "DWLogOperationPointcutProperties{expression='" + expression + "', order=" + order + '}';
	}
}
