/*
 * Holds one item from a shark's stomach contents, with its digestion rate, prey type and volume,
 * and turns it into JSON with Gson. Digestion rate and prey are each stored as a nested object
 * with a mainId key. Their getters return -1 while the matching setter has not been called.
 */
package com.lanleria.trawler.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class SharkBiologySampleStomachContentsMeasurement {

    @SerializedName(value="uuid")
    String uuid;

    /**
     * The Java field is digestionRate but the JSON key is digestion_rate_type, written as
     * {"mainId":n}.
     */
    @SerializedName(value="digestion_rate_type")
    DigestionRate digestionRate;

    @SerializedName(value="prey_type")
    Prey prey;

    /**
     * Null volume is left out of the JSON under Gson's defaults.
     */
    @SerializedName(value="volume")
    Double volume;


    public SharkBiologySampleStomachContentsMeasurement() {
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    public String getUuid() {
        return uuid;
    }

    public Double getVolume() { return volume; }


    /**
     * -1 means no digestion rate has been set yet.
     */
    public int getDigestionRateId() {
        if(digestionRate!=null) {
            return digestionRate.getMainId();
        } else {
            return -1;
        }
    }

    /**
     * -1 means no prey type has been set yet.
     */
    public int getPreyId() {
        if(prey!=null) {
            return prey.getMainId();
        } else {
            return -1;
        }
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setDigestionRate(int digestionRateId) { this.digestionRate = new DigestionRate(digestionRateId); }

    public void setPrey(int preyId) { this.prey = new Prey(preyId); }

    public void setVolume(Double volume) { this.volume = volume; }


    /**
     * setDigestionRate(4) gives "digestion_rate_type":{"mainId":4}.
     */
    class DigestionRate {

        @SerializedName(value="mainId")
        int mainId;

        public DigestionRate(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }


    /**
     * setPrey(7) gives "prey_type":{"mainId":7}.
     */
    class Prey {

        @SerializedName(value="mainId")
        int mainId;

        public Prey(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }

}
