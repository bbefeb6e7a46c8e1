/*
 * Private data for one truck: id, total weight, tote and unique-species counts, truck number, and
 * a tote list that starts empty.
 */
package com.lanleria.trawler.model;

import java.util.ArrayList;
import java.util.List;

public class Truck implements Cloneable {
    private Integer id;
    private Integer totalWeight;
    private Integer toteCount;
    private Integer uniqueSpeciesCount;
    private Integer truckNumber;

    private List<TruckTote> totes = new ArrayList<TruckTote>();
}
