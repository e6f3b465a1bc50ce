package dap.framework.service.component.documentid;

import com.obnenia.component.documentid.api.DocumentIdConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;

/**
 * Supplies the document-number component with the application id of the layered settings.
 */
public class DapDocumentIdConfigProvider implements DocumentIdConfigProvider {

	@Override
	public String getAppId() {
		return DWApplicationConfigUtils.getProperty("appId");
	}
}
