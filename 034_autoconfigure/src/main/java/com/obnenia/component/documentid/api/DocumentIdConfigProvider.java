package com.obnenia.component.documentid.api;

/**
 * Gives the document-number component the application's settings (bean
 * documentIdConfigProviderProvider, which DWDocumentIdAutoConfiguration waits for).
 */
public interface DocumentIdConfigProvider {
}
