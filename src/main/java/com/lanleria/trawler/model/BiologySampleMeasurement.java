/*
 * Holds one fish measurement from a biology sample and turns it into JSON with Gson, using the
 * @SerializedName values as the JSON keys. Sex is kept as a nested SexType object, so it is
 * written as an object with a mainId key rather than as a bare number. setSexType wraps an int id,
 * and getSexTypeId unwraps it or returns -1 while no sex has been set.
 */
package com.lanleria.trawler.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class BiologySampleMeasurement {

    @SerializedName(value="uuid")
    String uuid;

    @SerializedName(value="fish_number")
    Integer fishNumber;

    @SerializedName(value="sex_type")
    SexType sexType;

    @SerializedName(value="length")
    Integer length;

    @SerializedName(value="weight")
    Double weight;

    /**
     * The Java field is named maturity but its JSON key is maturity_type, and it is written as a
     * plain Integer rather than as a nested object like sex_type.
     */
    @SerializedName(value="maturity_type")
    Integer maturity;


    public BiologySampleMeasurement() {
    }

    /**
     * Builds a new GsonBuilder on every call; nothing is cached between calls.
     */
    public String toJson() {
        // Gson's default settings leave null fields out, so an unset weight produces no "weight"
        // key at all.
        return new GsonBuilder().create().toJson(this);
    }

    public String getUuid() { return uuid; }

    public Integer getFishNumber() { return fishNumber; }

    public Integer getLength() { return length; }

    public Double getWeight() { return weight; }

    public Integer getMaturity() { return maturity; }

    /**
     * -1 is the "not set" value, because the primitive int return type cannot carry null.
     */
    public int getSexTypeId() {
        if(sexType!=null) {
            return sexType.getMainId();
        } else {
            return -1;
        }
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    /**
     * Each call replaces the wrapper object, and no setter puts sexType back to null.
     */
    public void setSexType(int sexTypeId) { this.sexType = new SexType(sexTypeId); }

    public void setFishNumber(Integer fishNumber) { this.fishNumber = fishNumber; }

    public void setLength(Integer length) { this.length = length; }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setMaturity(Integer maturity) { this.maturity = maturity; }


    /**
     * Wrapper that makes the id come out nested: setSexType(2) gives "sex_type":{"mainId":2}.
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
