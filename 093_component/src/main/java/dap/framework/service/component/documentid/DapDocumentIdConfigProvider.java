package dap.framework.service.component.documentid;

import com.obnenia.component.documentid.api.DocumentIdConfigProvider;

/**
 * The document-number component's settings provider of the DAP application.
 */
public class DapDocumentIdConfigProvider implements DocumentIdConfigProvider {
}
