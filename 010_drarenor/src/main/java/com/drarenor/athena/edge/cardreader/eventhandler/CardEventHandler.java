/*
 * Declares the two blocking waits, for a card put on and taken off a reader, that a runner calls
 * in turn.
 */
package com.drarenor.athena.edge.cardreader.eventhandler;

import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;

public interface CardEventHandler {
	public void waitForCardPresent() throws CardException, CardNotPresentException;
	public void waitForCardAbsent() throws CardException, CardNotPresentException;
}
