package dap.framework.service.component.documentid;

import com.obnenia.component.documentid.api.DocumentIdRequestContextProvider;

/**
 * The document-number component's request-context provider of the DAP application.
 */
public class DapDocumentIdRequestContextProvider implements DocumentIdRequestContextProvider {
}
