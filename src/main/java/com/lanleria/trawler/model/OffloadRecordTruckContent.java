/*
 * Summarizes one load of a species on a truck for an offload record. It holds the ids and weights
 * given to the constructor, plus totes added one at a time through addTote. The species and
 * buyer/processor names are set from outside. The category, form and state names are looked up
 * again on every call from option lists held by the vesselSync of the TrawlerServer singleton. The
 * tote count and total weight are worked out from the totes each time they are asked for.
 */
package com.lanleria.trawler.model;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.data.ListData;

import java.util.ArrayList;
import java.util.List;

public class OffloadRecordTruckContent {
    private Integer truckNumber;
    private String uuid;
    private Integer speciesId;
    private String speciesName;
    private Integer buyerProcessorId;
    private String buyerProcessorName;
    private Integer stateId;
    private Integer formId;
    private Integer categoryId;
    private String categoryName;
    private Integer pieces;
    private Double productWeight;
    private Double conversionFactor;
    private Double roundWeight;
    private Double iceWeight;
    /**
     * Created here so that addTote and the tote totals work with either constructor; a new
     * instance has 0 totes and a total weight of 0.0.
     */
    private List<Tote> totes = new ArrayList<>();

    public OffloadRecordTruckContent(Integer truckNumber, String uuid, Integer speciesId, Integer buyerProcessorId, Integer stateId, Integer formId, Integer categoryId, Integer pieces, Double productWeight, Double conversionFactor, Double roundWeight, Double iceWeight) {
        this.truckNumber = truckNumber;
        this.uuid = uuid;
        this.speciesId = speciesId;
        this.buyerProcessorId = buyerProcessorId;
        this.stateId = stateId;
        this.formId = formId;
        this.categoryId = categoryId;
        this.pieces = pieces;
        this.productWeight = productWeight;
        this.conversionFactor = conversionFactor;
        this.roundWeight = roundWeight;
        this.iceWeight = iceWeight;
    }

    /**
     * Every field except totes stays null until it is set.
     */
    public OffloadRecordTruckContent() {

    }

    public void addTote(Tote tote) {
        totes.add(tote);
    }

    public Integer getBuyerProcessorId() {
        return buyerProcessorId;
    }

    public String getBuyerProcessorName() {
        return buyerProcessorName;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    /**
     * Scans the whole category option list on every call and keeps the name of the last entry
     * whose id matches; if nothing matches it returns null.
     */
    public String getCategoryName() {
            String name = null;
            for(ListData.ListEntry listEntry:TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_categories")) {
                if(listEntry.id==categoryId) {
                    name = listEntry.name;
                }
            }
            return name;
    }

    public Double getConversionFactor() {
        return conversionFactor;
    }

    public Integer getFormId() {
        return formId;
    }

    /**
     * Same lookup as for categories, but over the species form options; returns null when no entry
     * matches formId.
     */
    public String getFormName() {
            String name = null;
            for(ListData.ListEntry listEntry:TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_forms")) {
                if(listEntry.id==formId) {
                    name = listEntry.name;
                }
            }
            return name;
    }

    public Double getIceWeight() {
        return iceWeight;
    }

    public Integer getPieces() {
        return pieces;
    }

    public Double getProductWeight() {
        return productWeight;
    }

    /**
     * The catch's "weight", which is its product weight.
     */
    public Double getWeight() {
        return productWeight;
    }

    public Double getRoundWeight() {
        return roundWeight;
    }

    public Integer getSpeciesId() {
        return speciesId;
    }

    public String getSpeciesName() {
        return speciesName;
    }

    public Integer getStateId() {
        return stateId;
    }

    /**
     * Same lookup over the species state options, keyed by stateId; the last match wins and no
     * match gives null.
     */
    public String getStateName() {
            String name = null;
            for(ListData.ListEntry listEntry:TrawlerServer.getInstance().vesselSync.getList("options_offload_record_species_states")) {
                if(listEntry.id==stateId) {
                    name = listEntry.name;
                }
            }
            return name;
    }

    /**
     * Adds up tote weights and skips nulls: totes weighing 12.5, null and 7.5 give 20.0, and an
     * empty list gives 0.0, never null.
     */
    public Double getTotalWeight() {
        Double total = 0.0;
        for(Tote tote:totes) {
            if(tote.getWeight() != null) {
                total = total + tote.getWeight();
            }
        }
        return total;
    }

    /**
     * Counts every tote, including those whose weight is null, so the count can be larger than the
     * number of weights summed.
     */
    public Integer getToteCount() {
        return totes.size();
    }

    public Integer getTruckNumber() {
        return truckNumber;
    }

    public void setSpeciesName(String speciesName) {
        this.speciesName = speciesName;
    }

    public void setBuyerProcessorName(String buyerProcessorName) {
        this.buyerProcessorName = buyerProcessorName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Returns true as soon as any tote has its noTotes flag set; with an empty list it returns
     * false.
     */
    public boolean hasNoTotes() {
        for(Tote tote:totes) {
            if(tote.isNoTotes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The summaries build each tote of a catch with the flag set (new Tote(..., true)) and a catch
     * without totes as one entry with it clear, so the flag read by hasNoTotes marks real totes.
     */
    public boolean hasTotes() {
        return hasNoTotes();
    }
}
