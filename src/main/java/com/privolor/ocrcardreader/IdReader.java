/*
 * Reads a card through IDCardReader and copies its results into an OcrCardInfo. initIdReader opens
 * the port and records the outcome, and readCard refuses to run until that has succeeded. Each
 * result index goes to a fixed setter or map key, and setDate turns date strings into epoch
 * milliseconds.
 */
package com.privolor.ocrcardreader;

import android.util.Log;

import com.USRAPI.IDCardReader;
import com.privolor.rztilib.RZTGlobal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class IdReader {
    private static final String TAG = "Wr:IdReader";

    private IDCardReader mReader = new IDCardReader();
    /**
     * Set only by initIdReader, so readCard and isValid stay false until a port open has
     * succeeded.
     */
    private boolean mInitSIDSuccess = false;

    public boolean isValid(){
        return mInitSIDSuccess;
    }

    public boolean initIdReader(){
        if(!mReader.openPort())
        {
            mInitSIDSuccess = false;
            if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                Log.i(TAG, "call openPort error");
            }
        }
        else
        {
            mInitSIDSuccess = true;
            if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO) {
                Log.i(TAG, "call openPort success");
            }
        }

        return mInitSIDSuccess;
    }

    public boolean readCard(String strPath, String strHeadPath, OcrCardInfo cardInfo){
        if (!mInitSIDSuccess) {
            if (RZTGlobal.getLogLevel() >= RZTGlobal.LOG_DEBUG) {
                Log.i(TAG, "init id reader failed");
            }
            return false;
        }

        int nRet = mReader.read();
        // Any read status other than 65 counts as no card read and returns false before cardInfo
        // is touched.
        if(nRet != 65)
        {
            return false;
        }

        cardInfo.setName(mReader.getResult(1));
        // Result 2 equal to the string 男 gives gender 1; any other string gives 2.
        cardInfo.setGender((mReader.getResult(2).equals("男") ? 1 : 2 ));
        cardInfo.setNation(mReader.getResult(3));
        cardInfo.setValue("address", mReader.getResult(5));

        setDate(cardInfo, "birthday",  mReader.getResult(4));
        setDate(cardInfo, "effectDate", mReader.getResult(9));
        setDate(cardInfo, "expireDate", mReader.getResult(10));

        cardInfo.setValue("department", mReader.getResult(8));
        cardInfo.setCardId(mReader.getResult(6));

        //保存头像（路径）
        mReader.getBMP(strPath);

        return true;
    }

    /**
     * Returns epoch milliseconds for a yyyyMMdd string in the default time zone. Null or
     * unparseable input throws.
     */
    private static long timeparseyyyyMMdd(String time) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date date;
        try {
            date = df.parse(time);
        } catch (Exception e) {
            Log.e("time<string->long>","转换出错！");
            throw new IllegalArgumentException(e);
        }

        return date.getTime();
    }

    private void setDate(OcrCardInfo cardInfo, String name, String val){
        try {
            cardInfo.setValue(name,timeparseyyyyMMdd(val));
        } catch (Exception e) {
            Log.e(TAG,"转换出错, Name:"+name + ",value:"+val);
            // A missing or malformed date is replaced with 31000101, which parses to 1 January
            // 3100 in the default time zone, so the key still gets a value.
            cardInfo.setValue(name,timeparseyyyyMMdd("31000101"));
        }
    }
}
