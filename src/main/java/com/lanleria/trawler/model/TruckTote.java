/*
 * Private data for one tote on a truck: its number, weight and species id.
 */
package com.lanleria.trawler.model;

public class TruckTote {
    private Integer number;

    private Integer weight;

    private Integer speciesId;
}
