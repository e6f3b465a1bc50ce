/*
 * An edge service whose card, connection and message hooks are all empty, so none of these events
 * triggers any action here.
 */
package com.drarenor.athena.edge.qrcode;

import com.drarenor.athena.edge.core.EdgeService;

import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

public class QRCodeService extends EdgeService {

	public QRCodeService() {
		// Installs the reader whose read returns null and whose write does nothing.
		this.cardReaderService = new QRCodeReaderService();
	}
	
	@Override
	protected void onCardPresent() throws CardException, CardNotPresentException {
		
	}

	@Override
	protected void onCardAbsent() throws CardException, CardNotPresentException {
		
	}

	@Override
	public void onOpen() {
		
	}

	@Override
	public void onClose() {
		
	}

	@Override
	protected void handleMessage(Map<String, Object> messageMap) {
		
	}
	
}
