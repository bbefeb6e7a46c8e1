/*
 * Gson-mapped offload record, whose list of catches uses the JSON key "catch".
 */
package com.lanleria.trawler.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OffloadRecord {

    @SerializedName(value="catch")
    private List<OffloadRecordCatch> offloadRecordCatch;

}
