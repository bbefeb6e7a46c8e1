/*
 * Holds one salmon measurement: length, weight, tag reference number and free-text comments,
 * together with a sex and a marking type that are each stored as a nested object with a mainId
 * key. It is turned into JSON with Gson. The two id getters return -1 until their setter has been
 * called, and each setter replaces the wrapper object.
 */
package com.lanleria.trawler.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class SalmonBiologySampleMeasurement {

    @SerializedName(value="uuid")
    String uuid;

    @SerializedName(value="length")
    Integer length;

    @SerializedName(value="weight")
    Double weight;

    /**
     * Kept as a String, so tag references keep any leading zeros or letters exactly as entered.
     */
    @SerializedName(value="tag_reference_number")
    String tagReferenceNumber;

    @SerializedName(value="comments")
    String comments;

    @SerializedName(value="sex_type")
    SexType sexType;

    /**
     * Nested marking object, written as "marking_type":{"mainId":n}.
     */
    @SerializedName(value="marking_type")
    MarkingType markingType;


    public SalmonBiologySampleMeasurement() {
    }

    /**
     * Builds a new GsonBuilder on every call.
     */
    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    public String getComments() {
        return comments;
    }

    public Integer getLength() { return length; }

    public String getTagReferenceNumber() {
        return tagReferenceNumber;
    }

    public String getUuid() { return uuid; }

    public Double getWeight() {
        return weight;
    }


    /**
     * -1 means setMarkingType has not been called yet.
     */
    public int getMarkingTypeId() {
        if(markingType!=null) {
            return markingType.getMainId();
        } else {
            return -1;
        }
    }

    /**
     * -1 means setSexType has not been called yet.
     */
    public int getSexTypeId() {
        if(sexType!=null) {
            return sexType.getMainId();
        } else {
            return -1;
        }
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setLength(Integer length) { this.length = length; }

    public void setTagReferenceNumber(String tagReferenceNumber) { this.tagReferenceNumber = tagReferenceNumber; }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setWeight(Double weight) {
        this.weight = weight;
    }


    /**
     * setMarkingType(3) gives "marking_type":{"mainId":3} in toJson output.
     */
    public void setMarkingType(int markingTypeId) { this.markingType = new MarkingType(markingTypeId); }

    public void setSexType(int sexTypeId) { this.sexType = new SexType(sexTypeId); }


    /**
     * Wrapper so the marking id is written as an object rather than as a bare number.
     */
    class MarkingType {

        @SerializedName(value="mainId")
        int mainId;

        public MarkingType(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }

    /**
     * Inner class of this model, so it is a separate type from the SexType classes in the other
     * measurement models.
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
