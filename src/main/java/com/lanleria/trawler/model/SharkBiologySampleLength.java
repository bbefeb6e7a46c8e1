/*
 * Holds one shark length reading and the type of length measured, and turns it into JSON with
 * Gson. The length type id is wrapped in a nested LengthType object written as {"mainId":n}, and
 * getLengthTypeId returns -1 until setLengthType has been called.
 */
package com.lanleria.trawler.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class SharkBiologySampleLength {

    @SerializedName(value="uuid")
    String uuid;

    /**
     * Nested object, for example "length_type":{"mainId":3} after setLengthType(3).
     */
    @SerializedName(value="length_type")
    LengthType lengthType;

    @SerializedName(value="length")
    Integer length;


    public SharkBiologySampleLength() {
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    public String getUuid() { return uuid; }

    public Integer getLength() { return length; }


    /**
     * -1 stands for "no length type set", because the return type is a primitive int.
     */
    public int getLengthTypeId() {
        if(lengthType!=null) {
            return lengthType.getMainId();
        } else {
            return -1;
        }
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setLength(Integer length) { this.length = length; }



    public void setLengthType(int lengthTypeId) { this.lengthType = new LengthType(lengthTypeId); }


    /**
     * Only carries the id, so that Gson writes it as an object rather than as a number.
     */
    class LengthType {

        @SerializedName(value="mainId")
        int mainId;

        public LengthType(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }

}
