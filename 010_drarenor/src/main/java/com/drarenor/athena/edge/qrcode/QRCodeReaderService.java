/*
 * A card reader whose read always returns null and whose write does nothing, used by the QR code
 * service.
 */
package com.drarenor.athena.edge.qrcode;

import com.drarenor.athena.edge.cardreader.CardReaderService;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

/**
 * QRCode讀取服務, 不提供讀寫卡
 */
public class QRCodeReaderService extends CardReaderService {

	@Override
	public String read() throws CardException, CardNotPresentException {
		return null;
	}

	@Override
	public void write(String writedData) throws CardException, CardNotPresentException {
		return;
	}


}
