/*
 * One offload catch: its identifier, its species and its totes.
 */
package com.lanleria.trawler.model;

import java.util.List;

public class OffloadRecordCatch {
    private String uuid;
    private Species species;
    private List<Tote> totes;

}
