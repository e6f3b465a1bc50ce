package com.obnenia.component.documentid.api;

/**
 * The document-number finder bean type of the DAP component API (bean dapDocumentIdFinder).
 */
public interface DapDocumentIdFinder {

	/**
	 * The last number a rule gave in its current period, or null when it gave none.
	 */
	String find(String rule);
}
