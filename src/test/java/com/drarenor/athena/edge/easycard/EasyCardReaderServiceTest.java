/*
 * Registers the CardReaderStandIn security provider and makes it the default smart card
 * TerminalFactory type through a system property. It then sets the card file and UID properties
 * before constructing EasyCardReaderService and reading. The UID is expected back as its decimal
 * value, and an empty UID as a CardException.
 */
package com.drarenor.athena.edge.easycard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import javax.smartcardio.CardException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CardReaderStandIn;

class EasyCardReaderServiceTest {

    @TempDir
    Path dir;

    @Test
    void theCardIdIsTheUidInDecimal() throws Exception {
        Security.addProvider(new CardReaderStandIn());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", CardReaderStandIn.TYPE);
        System.setProperty("standin.card", Files.createFile(dir.resolve("card")).toString());
        System.setProperty("standin.card.uid", "04a1b2c3d4e5f6");
        EasyCardReaderService reader = new EasyCardReaderService();

        reader.waitForCardPresent();

        // The hex UID 04a1b2c3d4e5f6 is read as one number, and String.valueOf of the same hex
        // literal gives the expected decimal text.
        assertEquals(String.valueOf(0x04a1b2c3d4e5f6L), reader.read());
    }

    @Test
    void aReplyWithoutUidIsAReadError() throws Exception {
        Security.addProvider(new CardReaderStandIn());
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", CardReaderStandIn.TYPE);
        System.setProperty("standin.card", Files.createFile(dir.resolve("card")).toString());
        System.setProperty("standin.card.uid", "");
        EasyCardReaderService reader = new EasyCardReaderService();

        reader.waitForCardPresent();

        assertThrows(CardException.class, reader::read);
    }
}
