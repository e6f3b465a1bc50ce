package com.drarenor.app.container;

import java.util.List;

/**
 * 註冊一個服務群組的 Header, 取代該群組先前註冊的 Header
 */
public interface DWHeaderRegistry<H extends DWHeader> {

	/**
	 * Registering an empty list for a group leaves that group with no headers.
	 */
	void register(String groupName, List<H> headers);
}
