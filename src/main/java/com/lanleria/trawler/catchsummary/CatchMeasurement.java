/*
 * Holds one catch measurement for Gson to map to and from JSON. The measurement type and the
 * condition type are each nested as an object holding only a mainId, as in {"mainId": 4}. The id
 * getters flatten these to a plain int, and the setters rebuild the wrapper from an int.
 */
package com.lanleria.trawler.catchsummary;

import com.google.gson.annotations.SerializedName;

public class CatchMeasurement {
    /**
     * Wraps the measurement type id so Gson writes it under "measurement_type" as an object with
     * one "mainId" field rather than as a bare number.
     */
    class MeasurementType {
        @SerializedName("mainId")
        int mainId;

        public MeasurementType(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() {
            return this.mainId;
        }
    };

    class ConditionType {
        @SerializedName("mainId")
        int mainId;

        public ConditionType(int mainId) {
            this.mainId = mainId;
        }

        public int getMainId() {
            return this.mainId;
        }
    }

    @SerializedName("pieces")
    Integer pieces;
    @SerializedName("length")
    Integer length;
    @SerializedName("weight")
    double weight;
    @SerializedName("measurement_type")
    MeasurementType measurementType;
    @SerializedName("condition_type")
    ConditionType conditionType;

    /**
     * Gson skips transient fields, so these ids never reach the JSON; the id getters read the
     * nested wrappers instead.
     */
    transient int measurementTypeId = -1;
    transient int conditionTypeId = -1;

    public Integer getLength() {
        return this.length;
    }

    /**
     * Returns -1 when no measurement type was set or parsed, so callers can tell "unset" apart
     * from any real id.
     */
    public int getMeasurementTypeId() {
        return (this.measurementType != null) ? this.measurementType.getMainId() : -1;
    }

    public Integer getPieces() {
        return this.pieces;
    }

    public int getConditionTypeId() {
        return (this.conditionType != null) ? this.conditionType.getMainId() : -1;
    }

    public double getWeight() {
        return this.weight;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    /**
     * Replaces the wrapper object rather than changing it, so a wrapper read earlier through Gson
     * is not shared.
     */
    public void setMeasurementType(int measurementType) {
        this.measurementType = new MeasurementType(measurementType);
    }

    public void setPieces(Integer pieces) {
        this.pieces = pieces;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = new ConditionType(conditionType);
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
