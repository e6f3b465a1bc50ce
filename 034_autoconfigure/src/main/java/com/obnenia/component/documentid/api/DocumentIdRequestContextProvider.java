package com.obnenia.component.documentid.api;

/**
 * Gives the document-number component the current request's context (bean
 * documentIdRequestContextProvider, which DWDocumentIdAutoConfiguration waits for).
 */
public interface DocumentIdRequestContextProvider {
}
