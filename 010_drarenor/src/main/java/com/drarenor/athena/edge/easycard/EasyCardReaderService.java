package com.drarenor.athena.edge.easycard;

import com.drarenor.athena.edge.cardreader.CardReaderService;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EasyCardReaderService extends CardReaderService {
	private static Log log = LogFactory.getLog(EasyCardReaderService.class);

	@Override
	public String read() throws CardException, CardNotPresentException {
		StringBuilder result = new StringBuilder();
		// Get-UID command for the PC/SC reader: class FF, instruction CA, P1 and P2 zero, Le zero
		// asks for the full UID.
		byte[] readUID = new byte[] { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };

		// "*" lets the reader pick any supported protocol.
		Card card = cardTerminal.connect("*");

		CardChannel channel = card.getBasicChannel();
		CommandAPDU command = new CommandAPDU(readUID);
		ResponseAPDU respApdu = channel.transmit(command);

		byte[] cardData = respApdu.getData();

		// A reply without a UID is a read error, which the callers log before waiting for removal.
		if (cardData.length == 0) {
			throw new CardException("no card UID, status " + Integer.toHexString(respApdu.getSW()));
		}
		String cardId = uidToString(cardData);
		// hexadecimal UID to decimal
		if (cardId != null) {
			// The hex is parsed as a signed long, so UIDs up to 8 bytes fit; for example
			// "9319f9db" becomes 2467953115.
			cardId = String.valueOf(Long.parseLong(cardId, 16));
		}
		return cardId;
	}
	
	@Override
	public void write(String writedData) throws CardException, CardNotPresentException {
		log.info("Easy card reader service not support write");
	}

	private static String uidToString(byte[] datas) {
		StringBuilder result = new StringBuilder();
		for (byte data : datas) {
			// %02x keeps leading zeros, so each byte is always two hex digits.
			result.append(String.format("%02x", data));
		}
		return result.toString();
	}

	public static void main(String[] args) throws Exception {
		String cardId = "9319f9db";
		String out = String.valueOf(Long.parseLong(cardId, 16));
		System.out.println(out);
	}
}
