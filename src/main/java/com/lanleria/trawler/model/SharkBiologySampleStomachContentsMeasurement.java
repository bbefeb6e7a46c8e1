package com.lanleria.trawler.model;

import b.c.c.g_2;
import b.c.c.x.c_2;

/**
 * One stomach-contents entry. Digestion rate and prey are stored as nested objects holding mainId,
 * and volume stays null until set.
 */
public class SharkBiologySampleStomachContentsMeasurement {

    @c_2(value="uuid")
    String uuid;

    @c_2(value="digestion_rate_type")
    DigestionRate digestionRate;

    @c_2(value="prey_type")
    Prey prey;

    @c_2(value="volume")
    Double volume;


    public SharkBiologySampleStomachContentsMeasurement() {
    }

    public String toJson() {
        return new g_2().b().r(this);
    }

    public String getUuid() {
        return uuid;
    }

    public Double getVolume() { return volume; }


    /**
     * Returns -1 when no digestion rate has been set.
     */
    public int getDigestionRateId() {
        if(digestionRate!=null) {
            return digestionRate.getMainId();
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when no prey has been set.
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


    class DigestionRate {

        @c_2(value="mainId")
        int mainId;

        public DigestionRate(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }


    class Prey {

        @c_2(value="mainId")
        int mainId;

        public Prey(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() { return mainId; }
    }

}
