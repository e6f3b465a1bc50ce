package com.obnenia.component.documentid.api;

/**
 * The document-number finder bean type of the DAP component API (bean dapDocumentIdFinder).
 */
public interface DapDocumentIdFinder {
}
