/*
 * Static walkers over a NamespaceNode tree. updateByReceiverId removes a receiver id from every
 * node below the given root. query collects the receivers that match a dot-separated topic and
 * honors "#" both in stored registrations and in the query itself. Both public methods synchronize
 * on the class.
 */
package com.drarenor.app.queue;

import java.util.ArrayList;
import java.util.List;

public class NamespaceParser {
	
	public static synchronized void updateByReceiverId(NamespaceNode node, String receiverId) {
		updateByReceiverId(node, 0, receiverId);
	}
	
	/**
	 * Visits every descendant depth-first and matches by receiver id equality, so every
	 * registration with that id is removed. The nodes themselves stay, even when left with no
	 * receivers.
	 */
	private static void updateByReceiverId(NamespaceNode node, int index, String receiverId) {
		List<NamespaceNode> children = node.getChildren();
		for(NamespaceNode child : children) {
			List<DWQueueReceiver> receivers = child.getReceivers();
			// Matches are collected first and removed afterwards, because removing from the list
			// while iterating it would throw ConcurrentModificationException.
			List<DWQueueReceiver> targets = new ArrayList<>();
			for(DWQueueReceiver receiver : receivers) {
				if(receiver.getReceiverId().equals(receiverId)) {
					targets.add(receiver);
				}
			}
			receivers.removeAll(targets);
			if(child.getChildren().size() != 0) {
				updateByReceiverId(child, ++index, receiverId);
			}
		}
	}
	
	public static synchronized List<DWQueueReceiver> query(NamespaceNode node, String namespace) {
		String[] ids = namespace.split("\\.");
		return query(node, 0, ids);
	}
	
	/**
	 * Example with registrations "t.g.#" for r1 and "t.g.a" for r2. Querying "t.g.a" reaches node
	 * "g" on the last segment and gathers both the "a" child and the "#" child, giving r1 and r2.
	 * Querying "t.g.a.b" picks up r1 at "g" from the "#" child, then recurses into "a", which has
	 * no children, so the result is only r1.
	 */
	private static List<DWQueueReceiver> query(NamespaceNode node, int index, String[] ids) {
		List<NamespaceNode> children = node.getChildren();
		// On the last segment: "#" collects every receiver below this node; otherwise the exact
		// child's receivers plus those registered under a "#" child.
		if((index+1) == ids.length) {
			String id = ids[index];
			
			// A query ending in "#" returns the receivers of every descendant of this node but not
			// those of the node itself; "t.#" returns everything registered under "t".
			if("#".equals(id)) {
				List<DWQueueReceiver> receivers = new ArrayList<>();
				queryWildcard(node, receivers);
				return receivers;
			}

			List<DWQueueReceiver> receivers = new ArrayList<>();
			for(NamespaceNode child : children) {
				if(child.getId().equals(id)) {
					receivers.addAll(child.getReceivers());
				}	
				if("#".equals(child.getId())) {
					receivers.addAll(child.getReceivers());
				}
			}
			return receivers;
		}
		
		// Receivers under a "#" child at an intermediate level match every topic below it.
		List<DWQueueReceiver> matched = new ArrayList<>();
		for(NamespaceNode child : children) {
			if("#".equals(child.getId())) {
				matched.addAll(child.getReceivers());
			}
		}
		
		for(NamespaceNode child : children) {
			// Only the first child with a matching id is followed, which is enough because
			// addChild keeps sibling ids unique.
			if(ids[index].equals(child.getId())) {
				matched.addAll(query(child, index + 1, ids));
				return matched;
			}
		}
		
		// No matching path yields only the wildcard receivers (possibly empty), never null.
		return matched;
	}
	
	/**
	 * Pre-order depth-first collection that adds receivers to the caller's list.
	 */
	private static void queryWildcard(NamespaceNode node, List<DWQueueReceiver> receivers) {
		List<NamespaceNode> children = node.getChildren();
		for(NamespaceNode child : children) {
			receivers.addAll(child.getReceivers());
			queryWildcard(child, receivers);
		}
	}
}
