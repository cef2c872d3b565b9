/*
 * Runs the reader once under Robolectric, in the order the host uses: it sets the Android context
 * in RZTGlobal, sets the default card types, then opens, reads and closes. It prints the open
 * error or the card's values.
 */
package com.privolor.ocrcardreader;

import com.privolor.rztilib.ICardInfo;
import com.privolor.rztilib.RZTGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: it hands in the Android context, opens the reader and reads the card that lies
 * on the device (-Dcard.file). Left out of the test run by its name; start it with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
        OcrCardReader reader = new OcrCardReader();
        reader.initDefaultCardType();
        // A refused open is only printed and the read still goes ahead, so the run also shows what
        // read gives on a reader that failed to open.
        if (!reader.open()) {
            System.out.println("open refused: " + reader.getError());
        }
        ICardInfo card = reader.read();
        System.out.println(card == null ? "no card read" : "card read: " + card.getValues());
        reader.close();
    }
}
