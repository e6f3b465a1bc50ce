/*
 * Loops forever on its own thread, alternating a blocking wait for a card with a wait for its
 * removal through the given handler. A card-API error in either wait makes the next round pause a
 * minute first; other exceptions are logged and the loop goes on at once.
 */
package com.drarenor.athena.edge.cardreader.runner;

import com.drarenor.athena.edge.cardreader.eventhandler.CardEventHandler;
import com.drarenor.athena.edge.util.ExceptionMessageUtil;

import javax.smartcardio.CardException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CardEventRunner implements Runnable {
	private static Log log = LogFactory.getLog(CardEventRunner.class);
	
	CardEventHandler eventHandler;
	public CardEventRunner(CardEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	public void run() {
		boolean cardException = false;
		while (true) {
			boolean cardPresentHandled = false;
			boolean cardAbsentHandled = false;
			// The 60 s pause keeps a missing reader from being retried in a tight loop; an
			// interrupt only cuts the pause short.
			if (cardException) {
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					log.error(ExceptionMessageUtil.collectMessage(e));
				}
				cardException = false;
			}

			try {
				eventHandler.waitForCardPresent();
				cardPresentHandled = true;
			} catch (CardException e) {
				log.error(ExceptionMessageUtil.collectMessage(e));
				cardException = true;
			} catch (Exception e) {
				log.error(ExceptionMessageUtil.collectMessage(e));
			}

			try {
				// Removal is awaited only after the presence wait returned normally; otherwise the
				// next round waits for presence again.
				if (cardPresentHandled && !cardAbsentHandled) {
					eventHandler.waitForCardAbsent();
					cardAbsentHandled = true;
				}
			} catch (CardException e) {
				log.error(ExceptionMessageUtil.collectMessage(e));
				cardException = true;
			} catch (Exception e) {
				log.error(ExceptionMessageUtil.collectMessage(e));
			}
		}
	}

}
