// Stand-in for the scanner SDK (product.idcard.android): the scanner device and its OCR engine.
// No OCR is done: the device reports the card that lies on it (device.CardOnDevice). The engine's
// licence check, InitIDCard, refuses every key.
package product.idcard.android;

import device.CardOnDevice;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class IDCardAPI {
    public static final int KEY_REFUSED = -10;

    private final Set<Integer> mTypes = new HashSet<Integer>();
    private Properties mCard = new Properties();

    public int InitIDCard(String key, int mode, String resPath) {
        return KEY_REFUSED;
    }

    public void FreeIDCard() {
    }

    public void SetIOStatus(int io, int status) {
    }

    /** 0: this device has the chip reader. */
    public int GetSupportSID() {
        return 0;
    }

    public void SetIDCardID(int type, int[] subIds) {
        mTypes.clear();
        mTypes.add(type);
    }

    public void AddIDCardID(int type, int[] subIds) {
        mTypes.add(type);
    }

    public int GetGrabSignalType() {
        return CardOnDevice.number(CardOnDevice.load(), "grab", 0);
    }

    /** The card's class when it is among the set types, its chip type in chipType[0]; else -1. */
    public int ClaasifyIDCard(int[] chipType) {
        mCard = CardOnDevice.load();
        int type = CardOnDevice.number(mCard, "class", -1);
        if (!mTypes.contains(type)) {
            return -1;
        }
        chipType[0] = CardOnDevice.number(mCard, "chip", chipType[0]);
        return type;
    }

    public int RecogChipCard(int mask, int mode, int items) {
        return recog();
    }

    public int RecogGeneralMRZCard(int mode, int items) {
        return recog();
    }

    public int RecogCommonCard(int items) {
        return recog();
    }

    private int recog() {
        int fields = 0;
        while (GetFieldName(fields + 1) != null) {
            fields++;
        }
        return CardOnDevice.number(mCard, "recog", fields);
    }

    public String GetFieldName(int index) {
        return mCard.getProperty("field." + index + ".name");
    }

    public String GetRecogResult(int index) {
        return mCard.getProperty("field." + index + ".value");
    }

    public int SaveImageEx(String path, int kind) {
        return CardOnDevice.copyPhoto(mCard, path);
    }
}
