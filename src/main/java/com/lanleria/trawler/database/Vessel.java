package com.lanleria.trawler.database;

/**
 * One row of the vessels table: the vessel name and its registration number (vrn).
 */
public class Vessel {
    private String name;
    private int vrn;

    public Vessel(String name, int vrn) {
        this.name = name;
        this.vrn = vrn;
    }

    public String getName() {
        return name;
    }

    public int getVrn() {
        return vrn;
    }
}
