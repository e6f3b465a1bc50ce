package com.drarenor.app.container.restful;

import com.drarenor.app.container.DWMethod;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL 树的节点: 一个路径片段. 形如 {name} 的片段是路径变量, 可对应请求中的任意一个片段.
 */
public class UrlNode {

	private final String name;
	private final Map<String, UrlNode> children = new LinkedHashMap<>();
	private UrlNode variableChild;
	private DWMethod method;

	public UrlNode(String name) {
		this.name = name;
	}

	/**
	 * 加入一个路径(例如 "orders/{id}/items")与其对应的方法
	 */
	public void addUrl(String path, DWMethod dwMethod) {
		UrlNode node = this;
		// Empty segments from leading, trailing or double slashes are skipped, as in
		// DWRestfulRequestInfo.
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (segment.startsWith("{") && segment.endsWith("}")) {
				// Each node has only one variable child, and the first name wins: {id} and {code}
				// at the same place share one node named id.
				if (node.variableChild == null) {
					node.variableChild = new UrlNode(segment.substring(1, segment.length() - 1));
				}
				node = node.variableChild;
			} else {
				node = node.children.computeIfAbsent(segment, UrlNode::new);
			}
		}
		// Adding the same path again replaces its method.
		node.method = dwMethod;
	}

	String getName() {
		return this.name;
	}

	UrlNode getChild(String segment) {
		return this.children.get(segment);
	}

	UrlNode getVariableChild() {
		return this.variableChild;
	}

	DWMethod getMethod() {
		return this.method;
	}
}
