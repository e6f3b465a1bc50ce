package com.obnenia.component.documentid.api;

/**
 * The document-number generator bean type of the DAP component API (bean dapDocumentIdGenerator).
 */
public interface DapDocumentIdGenerator {
}
