// Stand-in for the chip (second-generation ID card) reader SDK, com.USRAPI: a device, so no real
// chip is read. The chip's data is the card on the device (device.CardOnDevice): sid.N is item N.
package com.USRAPI;

import device.CardOnDevice;

import java.util.Properties;

public class IDCardReader {
    public static final int READ_OK = 65;
    public static final int NO_CARD = 128;

    private Properties mCard = new Properties();

    public boolean openPort() {
        return true;
    }

    public int read() {
        mCard = CardOnDevice.load();
        for (String key : mCard.stringPropertyNames()) {
            if (key.startsWith("sid.")) {
                return READ_OK;
            }
        }
        return NO_CARD;
    }

    public String getResult(int index) {
        return mCard.getProperty("sid." + index, "");
    }

    /** Writes the card's photo to dir + "zp.bmp". */
    public int getBMP(String dir) {
        return CardOnDevice.copyPhoto(mCard, dir + "zp.bmp");
    }
}
