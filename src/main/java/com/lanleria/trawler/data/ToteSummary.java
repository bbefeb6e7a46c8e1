/*
 * Mutable holder for a tote summary: the species list, a count and a weight. getToteNumber and
 * getToteWeight return the same values as getCount and getWeight.
 */
package com.lanleria.trawler.data;

import com.lanleria.trawler.dsm.OffalToteSpecies;

import java.util.ArrayList;
import java.util.List;

public class ToteSummary {

    /**
     * Starts as an empty list; setSpecies replaces the reference and getSpecies returns it
     * directly.
     */
    List<OffalToteSpecies> species = new ArrayList<>();
    int count;
    double weight;

    public List<OffalToteSpecies> getSpecies() {
        return species;
    }

    public int getCount() {
        return count;
    }

    public double getWeight() {
        return weight;
    }

    public double getToteWeight() {
        return getWeight();
    }

    public int getToteNumber() {
        return getCount();
    }

    public void setSpecies(List<OffalToteSpecies> species) {
        this.species = species;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
