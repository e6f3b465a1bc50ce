/*
 * Builds a tree of URL path segments: addUrl splits a path on "/" and walks or creates one node
 * per segment, keeping fixed segments in a name-keyed map and every "{name}" segment in one shared
 * variable child. The last node of the path receives the method and a per-position array of
 * variable names. UrlParser later reads the tree through the package-private getters.
 */
package com.drarenor.app.container.restful;

import com.drarenor.app.container.DWMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * URL 树的节点: 一个路径片段. 形如 {name} 的片段是路径变量, 可对应请求中的任意一个片段.
 */
public class UrlNode {

	/**
	 * For a variable node this is the name from the first path that created it; later paths with
	 * another name at the same position reuse the node without changing it.
	 */
	private final String name;
	/**
	 * Fixed-segment children keyed by their exact text. LinkedHashMap keeps insertion order, but
	 * lookups go by key only.
	 */
	private final Map<String, UrlNode> children = new LinkedHashMap<>();
	/**
	 * At most one variable child per node, so "orders/{id}" and "orders/{no}" end at the same
	 * node.
	 */
	private UrlNode variableChild;
	/**
	 * Stays null on nodes where no added path ends; the parser treats such a node as no match.
	 */
	private DWMethod method;
	/**
	 * Set together with method, with one entry per non-empty segment of the path that ended here.
	 */
	private String[] variableNames;

	public UrlNode(String name) {
		this.name = name;
	}

	/**
	 * 加入一个路径(例如 "orders/{id}/items")与其对应的方法
	 */
	public void addUrl(String path, DWMethod dwMethod) {
		UrlNode node = this;
		List<String> variableNames = new ArrayList<>();
		// Empty pieces from a leading, trailing or doubled "/" are skipped, so "/orders//{id}/"
		// and "orders/{id}" give the same nodes and the same two-entry names array.
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (segment.startsWith("{") && segment.endsWith("}")) {
				String variableName = segment.substring(1, segment.length() - 1);
				// Only the first variable segment at this position creates the node; its name is
				// fixed from then on.
				if (node.variableChild == null) {
					node.variableChild = new UrlNode(variableName);
				}
				node = node.variableChild;
				// The name is recorded per path, not per node, so each method gets its own
				// variable names even on a shared variable node.
				variableNames.add(variableName);
			} else {
				node = node.children.computeIfAbsent(segment, UrlNode::new);
				// A null at a fixed position keeps the array index equal to the segment depth. For
				// "orders/{id}/items" the array is [null, "id", null].
				variableNames.add(null);
			}
		}
		// Adding a path that ends at an existing endpoint replaces both its method and its names.
		// An empty path or "/" puts the method on this node with an empty names array.
		node.method = dwMethod;
		node.variableNames = variableNames.toArray(new String[0]);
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

	/**
	 * 此节点的方法的路径中, 各片段位置的路径变量名称(固定片段为 null); 同一位置上的路径变量共用一个节点, 名称依各自的路径
	 */
	String[] getVariableNames() {
		return this.variableNames;
	}
}
