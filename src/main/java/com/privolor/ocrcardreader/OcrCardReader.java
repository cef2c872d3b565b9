/*
 * Drives the IDCardAPI recogniser together with the chip-based IdReader and returns what it finds
 * as an OcrCardInfo. init, which open also calls, lazily builds the asset helper and image paths,
 * copies assets, starts the core and registers the configured card types. release frees the core
 * and resets mInitCore, so the next init repeats that work. read starts a new OcrCardInfo on every
 * call. It then either classifies and recognises the grabbed image, mapping field indexes to id,
 * name, gender and nation, or falls back to the chip reader. A saved head image is loaded as bytes
 * and its file is deleted.
 */
package com.privolor.ocrcardreader;

import android.util.Log;

import com.privolor.rztilib.ICardInfo;
import com.privolor.rztilib.ICardReader;
import com.privolor.rztilib.IDataObj;
import com.privolor.rztilib.IStateContext;
import com.privolor.rztilib.RZTGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import product.idcard.android.CopyAssetsUtil;
import product.idcard.android.IDCardAPI;

public class OcrCardReader implements ICardReader {
    private static final String TAG = "Wr:OcrCardReader";
    private static final String TYPE = "IDOCR";

    public interface IOcrCallback{
        void onStartRecog();
        void onClassfyFailed();
        void onRecogFailed();
    }


    private IDCardAPI mOcrCardAPI;
    private OcrCardInfo mCardInfo;
    private ArrayList<Integer> mCardTypes;
    /**
     * Per card type, the field indexes for card id and name, with optional gender and nation at
     * positions 2 and 3; unlisted types use mDefMapType.
     */
    private Map<Integer, int[]> mTypeMap;
    /**
     * Default mapping: field 1 is the card id and field 2 the name.
     */
    private int[] mDefMapType = new int[]{1,2};
    private String strImagePathTmp;
    private CopyAssetsUtil mCopyAssetsUtil;
    private String kernalResourcePath;
    /**
     * Holds the last failure message; successful calls do not clear it.
     */
    private String mErrInfo = "";
    private int mReturnId = 0;
    /**
     * Stays -1 until the core init returns 0; otherwise it holds the failing return code. read
     * runs recognition only while it is 0.
     */
    private int mInitCore = -1;

    private String mSIDHeadPath = "";
    private String mSIDHeadPathName = "";
    private String mHeadImagePath = "";
    /**
     * Filled once by initCardImagePath on the first init, so every read reuses the same
     * timestamped paths.
     */
    private String mHeadImagePathEC = "";

    private IOcrCallback mOcrCallback;

    private IdReader mReader;

    public OcrCardReader(){
        mReader = new IdReader();
        mOcrCardAPI = new IDCardAPI();
        mCardInfo = new OcrCardInfo();
        mCardTypes = new ArrayList<Integer>();
        mTypeMap = new HashMap<Integer, int[]>();
    }

    public void setOcrCallback(IOcrCallback cb){
        mOcrCallback = cb;
    }

    /**
     * Card types reach the engine only in setCardType during a successful init, so this and
     * addCardType must come before that init. Each call appends again, so repeating it registers
     * duplicates.
     */
    public void initDefaultCardType(){
        mCardTypes.add(2);
        mCardTypes.add(3);
        mCardTypes.add(9);
        mCardTypes.add(10);
        mCardTypes.add(11);
        mCardTypes.add(12);
        mCardTypes.add(13);
        mCardTypes.add(14);
        mCardTypes.add(15);
        mCardTypes.add(22);
        mCardTypes.add(25);
        mCardTypes.add(26);
        mCardTypes.add(29);
        mCardTypes.add(1001);

        // Type 1001 takes its card id from field 6 and its name from field 1; type 25 uses fields
        // 7 and 1.
        mTypeMap.put(1001, new int[]{6,1});
        mTypeMap.put(25, new int[]{7,1});
    }

    public void addCardType(int type){
        mCardTypes.add(type);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getError() {
        return mErrInfo;
    }

    /**
     * 获取资源文件路径
     */
    public String getAssetsPath(){
        // mCopyAssetsUtil is created only in init, so calling this earlier throws
        // NullPointerException.
        return mCopyAssetsUtil.getResPath();
    }

    @Override
    public boolean init(String args) {

        // The helper and the paths built from it are created only on the first call. Later calls
        // keep them, even after release.
        if(null == mCopyAssetsUtil){
            mCopyAssetsUtil = new CopyAssetsUtil(RZTGlobal.getContext());

            kernalResourcePath = mCopyAssetsUtil.getResPath();
            strImagePathTmp = mCopyAssetsUtil.getSDPath()+"/androidWT/Image.jpg";

            initCardImagePath(mCopyAssetsUtil.getSDPath());
        }

        // Once the core init has returned 0 this returns early until release, so card types and the
        // chip reader are set up once per success. After a failure, each call copies assets and
        // retries.
        if(0 == mInitCore){
            return true;
        }

        mCopyAssetsUtil.copyAssets();
        mInitCore = returnInitIDCard();
        if(mInitCore != 0){
            mOcrCardAPI.SetIOStatus(6, 1);
            mErrInfo = "初始化失败，return code："+mInitCore;
            return false;
        }

        // The chip reader is opened only when GetSupportSID returns 0. Otherwise IdReader stays
        // invalid and readIdInfo returns null.
        if(mOcrCardAPI.GetSupportSID() == 0){
            mReader.initIdReader();
        }
        else{
            if(RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO){
                Log.i(TAG,"该设备不支持二代证读卡");
            }
        }

        mOcrCardAPI.SetIOStatus(5, 1);
        //set cardtype
        setCardType();
        return true;
    }

    private void setCardType() {
        // Every type is registered with the same sub id array {1}. The first goes through
        // SetIDCardID and the rest through AddIDCardID, and an empty list registers nothing.
        int[] nsubID = new int[] { 1 };
        if (mCardTypes.size() > 0) {
            mOcrCardAPI.SetIDCardID(mCardTypes.get(0), nsubID );
        }

        for (int i = 1; i <mCardTypes.size(); i++){
            mOcrCardAPI.AddIDCardID(mCardTypes.get(i), nsubID );
        }
    }

    public void addCardTypeMap(int type, int[] maps ){
        // Arrays with fewer than two entries are ignored, since read always indexes positions 0
        // and 1.
        if(null != maps && maps.length > 1){
            mTypeMap.put(type,maps);
        }
    }

    private int returnInitIDCard(){
        String szKey = "YOUR_OCR_LICENSE_KEY";
        return mOcrCardAPI.InitIDCard(szKey, 1, kernalResourcePath);
    }


    @Override
    public void release() {
        // The freed core is initialised again by the next init or open.
        if(null != mOcrCardAPI){
            mOcrCardAPI.FreeIDCard();
        }
        mInitCore = -1;
    }

    @Override
    public boolean open() {
        return init("");
    }

    @Override
    public void close() {
        release();
    }

    public IDCardAPI getCardAPI() {
        return mOcrCardAPI;
    }

    /**
     * Grab signal value from the latest read, or 0 before any read.
     */
    public int getReturnId(){
        return mReturnId;
    }

    public boolean isInitOk(){
        return (mInitCore == 0);
    }

    @Override
    public IDataObj execute(IStateContext ctx, IDataObj data) {
        // Ignores ctx and data and performs a plain read.
        return read();
    }

    @Override
    public ICardInfo read() {
        int ret = 0;
        mReturnId = mOcrCardAPI.GetGrabSignalType();
        if(RZTGlobal.getLogLevel() >= RZTGlobal.LOG_DEBUG){
            Log.i(TAG, "GetGrabSignalType，mReturnId："+mReturnId + ";mInitCore："+mInitCore);
        }
        // A fresh object on each call, so an OcrCardInfo already returned is not changed by later
        // reads.
        resetCardInfo();
        // OCR runs only when the grab signal is 1 and the core is initialised; every other case
        // goes to the chip reader in the else branch.
        if (mReturnId == 1 && 0 == mInitCore){
            if(null != mOcrCallback){
                mOcrCallback.onStartRecog();
            }

            // Both IO statuses are set to 0 when recognition starts. A successful init sets 5 to
            // 1, and init and classification failures set 6 to 1.
            mOcrCardAPI.SetIOStatus(5, 0);
            mOcrCardAPI.SetIOStatus(6, 0);

            int[] chipType = new int[]{-1};
            int cardType = -1;

             if(RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO){
                Log.i(TAG,"开始分类......");
            }

            try {
                // An exception leaves cardType at -1, which takes the failure branch.
                cardType = mOcrCardAPI.ClaasifyIDCard(chipType);
            } catch (Exception ex) {
                Log.e(TAG,"分类失败："+ex.getMessage());
            }
			// Zero or negative means classification failed: the grabbed image is saved to
			// strImagePathTmp and null is returned.
			if (cardType <= 0){
                if(null != mOcrCallback){
                    mOcrCallback.onClassfyFailed();
                }

				mErrInfo = "分类失败:"+cardType;
				mOcrCardAPI.SaveImageEx(strImagePathTmp, 2);
                mOcrCardAPI.SetIOStatus(6, 1);
				return null;
			}

            // A type 2 result is read from the chip instead of being recognised, but only when the
            // chip reader opened.
            if (cardType == 2 && mReader.isValid()){
                return readIdInfo();
            }

            if(RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO){
                Log.i(TAG,"开始识别，cardType："+cardType+";ChipType："+chipType[0]);
            }

            // chipType, filled by ClaasifyIDCard, picks the recognition call. Any value other than
            // 1, 2 or 3 leaves ret at 0, which ends in the failure branch with onRecogFailed.
            if (chipType[0] == 1) {
                ret = mOcrCardAPI.RecogChipCard(6151, 1, 31);
            } else if (chipType[0] == 2) {
                ret = mOcrCardAPI.RecogGeneralMRZCard(1, 31);
            } else if (chipType[0] == 3) {
                ret = mOcrCardAPI.RecogCommonCard(31);
            }

            if(ret <= 0){
                if(null != mOcrCallback){
                    // -1010 is reported through onClassfyFailed rather than onRecogFailed.
                    if(ret == -1010){
                        mOcrCallback.onClassfyFailed();
                    }
                    else{
                        mOcrCallback.onRecogFailed();
                    }
                }

                mErrInfo = "识别失败，return code："+ret+";ChipType："+chipType[0];
                return null;
            }

            if(RZTGlobal.getLogLevel() >= RZTGlobal.LOG_INFO){
                Log.i(TAG,"识别成功，cardType："+cardType+";ChipType："+chipType[0]);
            }
            int[] mapType = mTypeMap.get(cardType);
            if(null == mapType){
                mapType = mDefMapType;
            }

            mCardInfo.setType(String.valueOf(cardType));
            // Fields are read by index from 1 up to 49, stopping at the first null name. With the
            // default {1,2}, field 1 becomes the card id and field 2 the name, and every field is
            // also stored under its own field name.
            for(int i=1;i< 50;i++){
                String fieldName = mOcrCardAPI.GetFieldName(i);
                String fieldValue = mOcrCardAPI.GetRecogResult(i);
                if (fieldName == null) {
                    break;
                }
                if(RZTGlobal.getLogLevel() >= RZTGlobal.LOG_DEBUG){
                    Log.d(TAG,"Name="+fieldName +";Value="+fieldValue);
                }

                if(mapType[0] == i){
                    mCardInfo.setCardId(fieldValue);
                }
                else if(mapType[1] == i){
                    mCardInfo.setName(fieldValue);
                }
                else
                {
                    // Gender and nation are checked only when the mapping has more than two or
                    // three entries, and only for fields not already taken as id or name.
                    if(mapType.length > 2){
                        if(mapType[2] == i){
                            mCardInfo.setGender((fieldValue.equals("男") ? 1 : 2 ));
                        }

                        if(mapType.length > 3){
                            if(mapType[3] == i){
                                mCardInfo.setNation(fieldValue);
                            }
                        }
                    }
                }

                mCardInfo.setValue(fieldName, fieldValue);
            }

            // Chip type 1 saves the head image to the EC path with image type 16; other types use
            // the plain path with type 8.
            if(chipType[0] == 1){
                saveHeadType(mHeadImagePathEC, 16);
            }
            else {
                saveHeadType(mHeadImagePath, 8);
            }

		    return mCardInfo;
        } else {
            return readIdInfo();
        }
    }

    private ICardInfo readIdInfo(){
        try{
            // readCard returns false when the chip reader never opened or the read status is not
            // 65. Exceptions are printed and turned into null.
            if(mReader.readCard(mSIDHeadPath, mSIDHeadPathName, mCardInfo)){
                // Loads the head image that readCard's getBMP call is given the path for, then
                // deletes that file.
                saveHeadImage(mSIDHeadPathName);
                mCardInfo.setType(OcrCardInfo.ID_TYPE);
                return mCardInfo;
            }
            return  null;
        }
        catch  (Exception ex){
            ex.printStackTrace();
            return  null;
        }
    }

    private void saveHeadType(String path, int type){
        int saveImageEx = mOcrCardAPI.SaveImageEx(path, type);
        // Only a non-negative SaveImageEx result leads to loading the file.
        if (saveImageEx >= 0) {
            saveHeadImage(path);
        }
    }

    private void saveHeadImage(String path){
        File file = new File(path);
        if (file.exists()){
            FileInputStream strm = null;
            try {
                strm = new FileInputStream(file);
                // The array is sized from available() and filled by one read, so an empty file
                // sets no head image. Read errors are ignored, and an existing file is deleted
                // afterwards in every case.
                if(strm.available() > 0){
                    byte[] bytes = new byte[strm.available()];
                    strm.read(bytes);
                    mCardInfo.setHeadImage(bytes);
                }
            }
            catch (Exception ex){}
            finally {
                try{
                    if(null != strm){
                        strm.close();
                    }
                }
                catch (Exception ex){}
            }

            deleteFileWithPath(path);
        }
    }


    private void resetCardInfo(){
        mCardInfo = new OcrCardInfo();
        // The component name is always IDOCR, taken from getType.
        mCardInfo.setComponentName(getType());
    }

    /**
     * 初始化路径
     * @param strPath
     */
    private void initCardImagePath(String strPath){
        // A 14-digit timestamp, taken once, prefixes both OCR head-image file names. The chip head
        // image uses zp.bmp appended to the assets path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String stamp = sdf.format(new Date());
        mHeadImagePath = strPath + "/AndroidWT/"+stamp+"_HeadImage.jpg";
        mHeadImagePathEC = strPath + "/AndroidWT/"+stamp+"_HeadImageEC.jpg";


        mSIDHeadPath = getAssetsPath();
        mSIDHeadPathName = getAssetsPath() + "zp.bmp";
    }

    private static void deleteFileWithPath(String path){
        File file = new File(path);
        if (file.exists()){
            file.delete();
        }
    }
}
