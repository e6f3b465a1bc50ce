package com.obnenia.component.documentid.api;

/**
 * The document-number generator bean type of the DAP component API (bean dapDocumentIdGenerator).
 */
public interface DapDocumentIdGenerator {

	/**
	 * The next number of a rule: its text, with each {date pattern} formatted and the {000…} run
	 * replaced by the serial (as many digits as zeros), counted per application, tenant and rule
	 * text.
	 */
	String generate(String rule);
}
