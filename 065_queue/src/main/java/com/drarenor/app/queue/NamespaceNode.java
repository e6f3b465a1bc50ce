/*
 * One node of a topic tree. It holds one dot-separated segment, its parent, its children, and the
 * receivers registered at exactly that path. addNamespace walks or grows the path from this node
 * one segment at a time and reuses children with equal ids, so "a.b" and "a.c" share the node "a".
 * A node whose segment is "#" is flagged as a wildcard.
 */
package com.drarenor.app.queue;

import java.util.ArrayList;
import java.util.List;

public class NamespaceNode {
	
	private List<DWQueueReceiver> receivers = new ArrayList<>();
	
	private String id = null;
	private boolean isWildcard = false;
	private List<NamespaceNode> children = new ArrayList<>();
	private NamespaceNode parent = null;
	
	/**
	 * Because receivers is a list, registering the same receiver twice at one path adds it twice.
	 * "a..b" creates a child whose id is the empty string.
	 */
	public void addNamespace(String namespace, DWQueueReceiver receiver) {
		String[] ids = namespace.split("\\.");
		NamespaceNode currentNode = this;
		for(int i=0; i<ids.length; i++) {
			currentNode = currentNode.addChild(ids[i]);
		}
		currentNode.setReceiver(receiver);
	}
	
	public NamespaceNode addChild(String id) {
		// A child is created only when no sibling has the same id, so sibling ids stay unique.
		for(NamespaceNode child : this.children) {
			if(child.getId().equals(id)) {
				return child;
			}
		}
		NamespaceNode child = new NamespaceNode();
		child.setParent(this);
		child.setId(id);
		if("#".equals(id)) {
			child.setWildcard(true);
		}
		this.children.add(child);
		return child;
	}
	
	public List<NamespaceNode> getChildren() {
		return children;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	private void setParent(NamespaceNode parent) {
		this.parent = parent;
	}
	
	public NamespaceNode getParent() {
		return this.parent;
	}
	
	/**
	 * Returns the live list, which NamespaceParser changes in place when removing receivers.
	 */
	public List<DWQueueReceiver> getReceivers() {
		return this.receivers;
	}
	
	/**
	 * Appends to the list rather than replacing the existing receivers.
	 */
	public void setReceiver(DWQueueReceiver receiver) {
		this.receivers.add(receiver);
	}

	public boolean isWildcard() {
		return isWildcard;
	}

	public void setWildcard(boolean isWildcard) {
		this.isWildcard = isWildcard;
	}
	
}
