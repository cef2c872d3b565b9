/*
 * Holds one card's data both as typed fields and as a string-keyed map. The setters for card id,
 * name, gender, nation and head image also write the value into the map under their own keys.
 * getValues therefore sees every field set that way, plus any extra keys added through setValue.
 */
package com.privolor.ocrcardreader;

import com.privolor.rztilib.ICardInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OcrCardInfo  implements ICardInfo{

    public static final String ID_TYPE = "ID";   //二代证
    public static final String IC_TYPE = "IC";

    private String mType = ID_TYPE;
    private String mCardId = "";
    private String mName = "";
    /**
     * Stays 1 until setGender is called; the readers pass 1 or 2.
     */
    private int mGender = 1;
    private String mNation = "";
    private String mComponent = "";
    private byte[] mHeadImage = null;
    private Map<String, Object> mValues;

    public OcrCardInfo(){
        init();
    }

    /**
     * Assigns id and name directly instead of through the setters, so the map starts without
     * cardId or name entries.
     */
    public OcrCardInfo(String id,String name){
        mCardId = id;
        mName = name;
        init();
    }

    private void init(){
        mValues = new HashMap<String, Object>();
    }

    public String getType(){
        return mType;
    }

    public void setType(String type){
        mType = type;
    }

    public int getGender(){
        return mGender;
    }

    public void setGender(int val){
        mGender = val;
        setValue("Gender", val);
    }

    /**
     * Returns the live map, not a copy, so changes by the caller show up in this object.
     */
    public Map<String,Object> getValues(){
        return mValues;
    }

    /**
     * A key-set view backed by the map, so it reflects later setValue calls.
     */
    public Set<String> getNames(){
        return mValues.keySet();
    }

    public String getComponentName(){
        return mComponent;
    }

    public void setComponentName(String name){
        mComponent = name;
    }

    public Object getValue(String name){
        return  mValues.get(name);
    }

    public void setValue(String name ,Object value){
        mValues.put(name,value);
    }

    public String getCardId(){
        return mCardId;
    }

    public void setCardId(String id){
        mCardId = id;
        setValue("cardId",id);
    }

    public String getName(){
        return mName;
    }

    public void setName(String name){
        mName = name;
        setValue("name",name);
    }

    public String getNation(){
        return mNation;
    }

    public void setNation(String name){
        mNation = name;
        setValue("national",name);
    }

    public byte[] getHeadImage(){
        return  mHeadImage;
    }

    public void setHeadImage(byte[] val){
        mHeadImage = val;
        setValue("headImage", mHeadImage);
    }
}
