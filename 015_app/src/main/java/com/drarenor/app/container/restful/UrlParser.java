/*
 * Matches request path segments against a UrlNode tree depth first. It tries the fixed child
 * before the variable child and falls back to the variable child when the fixed branch finds no
 * method. Only on a full match does it set the method and the path variables on the request.
 */
package com.drarenor.app.container.restful;

/**
 * 以请求路径走访 URL 树: 固定片段优先于路径变量; 找到时把方法与路径变量写入请求信息
 */
public final class UrlParser {

	private UrlParser() {
	}

	/**
	 * @param node  目前的节点
	 * @param index 请求路径中目前要比对的片段位置
	 * @return 是否找到对应的方法
	 */
	public static boolean parse(UrlNode node, int index, DWRestfulRequestInfo request) {
		// getChild returns null for an unknown segment, so a missing branch ends here as no match.
		if (node == null) {
			return false;
		}
		String[] segments = request.getPathSegments();
		// All segments are used. The match counts only if a path was added ending at this node.
		if (index == segments.length) {
			if (node.getMethod() == null) {
				return false;
			}
			request.setDWMethod(node.getMethod());
			String[] variableNames = node.getVariableNames();
			// Names are indexed by depth from the root, so segment i of the request is the value
			// of the variable at position i. For "orders/7/items" against [null, "id", null], id
			// becomes "7".
			for (int i = 0; i < variableNames.length; i++) {
				if (variableNames[i] != null) {
					request.getPathVariables().put(variableNames[i], segments[i]);
				}
			}
			return true;
		}
		// This backtracks. With "orders/new" and "orders/{id}/items" both added, the request
		// "orders/new/items" fails under "new" and then matches through {id} with id = "new".
		if (parse(node.getChild(segments[index]), index + 1, request)) {
			return true;
		}
		UrlNode variable = node.getVariableChild();
		return variable != null && parse(variable, index + 1, request);
	}
}
