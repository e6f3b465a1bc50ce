/*
 * Gives subclasses a shared PC/SC card terminal, found lazily through the JDK smart-card API, and
 * blocking waits for a card to be put on or taken off it. Both waits call connect first, so the
 * terminal is picked on the first wait and reused after; subclasses supply read and write over the
 * same terminal.
 */
package com.drarenor.athena.edge.cardreader;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CardReaderService {
	private static Log log = LogFactory.getLog(CardReaderService.class);
	/**
	 * Null until connect succeeds; subclasses read and write through it, so a wait call must have
	 * run first.
	 */
	protected CardTerminal cardTerminal;
	
	private void connect() throws CardException, CardNotPresentException {
		if (cardTerminal == null) {
			try {
				TerminalFactory factory = TerminalFactory.getDefault();
				List<CardTerminal> terminals = factory.terminals().list();
				log.debug("Terminals: " + terminals);
				System.out.println("Terminals: " + terminals);
				// Without a PC/SC library the JDK lists no reader instead of failing as PC/SC does.
				if (terminals.isEmpty()) {
					throw new CardException("list() failed", new CardException("SCARD_E_NO_READERS_AVAILABLE"));
				}
				// Only the first listed reader is used; if listing fails the field stays null and
				// the next wait tries again.
				cardTerminal = terminals.get(0);
			} catch (CardException exception) {
				if ("SCARD_E_NO_READERS_AVAILABLE".equals(exception.getCause().getMessage())) {
					log.error("Terminals card reader not ready");
				}
				throw exception;
			}
		}
	}

	public void waitForCardAbsent() throws CardException, CardNotPresentException {
		connect();
		// A timeout of 0 blocks with no time limit.
		cardTerminal.waitForCardAbsent(0);
	}

	public void waitForCardPresent() throws CardException, CardNotPresentException {
		connect();
		cardTerminal.waitForCardPresent(0);
	}
	
	protected static String bytesToString(byte uiBytes) {
		return new String(new byte[]{uiBytes},StandardCharsets.UTF_8);
	}
	
	public abstract String read() throws CardException, CardNotPresentException;
	public abstract void write(String writedData) throws CardException, CardNotPresentException;
}
