/*
 * Holds one length-frequency row, which is how many fish were counted at one length, with an
 * optional sex, and turns it into JSON with Gson. Sex is wrapped in a nested SexType object the
 * same way as in the other measurement models, and getSexTypeId returns -1 until setSexType is
 * called.
 */
package com.lanleria.trawler.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class LengthFrequencyBiologySampleMeasurement {

    @SerializedName(value="uuid")
    String uuid;

    @SerializedName(value="sex_type")
    SexType sexType;

    @SerializedName(value="length")
    Integer length;

     /**
      * Number of fish at this length, written under the key "frequency".
      */
     @SerializedName(value="frequency")
     Integer frequency;


    public LengthFrequencyBiologySampleMeasurement() {
    }

    public String toJson() {
        // Null fields are left out of the output under Gson's defaults.
        return new GsonBuilder().create().toJson(this);
    }

    public String getUuid() { return uuid; }

    public Integer getFrequency() { return frequency; }

    public Integer getLength() { return length; }


    /**
     * Returns -1 instead of null, so callers must treat -1 as "no sex chosen".
     */
    public int getSexTypeId() {
        if(sexType!=null) {
            return sexType.getMainId();
        } else {
            return -1;
        }
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setSexType(int sexTypeId) { this.sexType = new SexType(sexTypeId); }

    public void setFrequency(Integer frequency) { this.frequency = frequency; }

    public void setLength(Integer length) { this.length = length; }


    /**
     * Written as "sex_type":{"mainId":n}, for example {"mainId":1} after setSexType(1).
     */
    class SexType {

        @SerializedName(value="mainId")
        int mainId;

        public SexType(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }

}
