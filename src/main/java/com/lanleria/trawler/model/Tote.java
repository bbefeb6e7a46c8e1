/*
 * Describes one tote of catch: its weight, number, truck number, hold and index. It is Parcelable,
 * so it can be passed between Android components, and it is mapped for Gson through field names
 * and @SerializedName keys. The noTotes flag is transient, so Gson skips it, but it does travel
 * through a Parcel. writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.lanleria.trawler.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.models.offloadrecord.Hold;

public class Tote implements Parcelable {

    private Double weight = null;
    private Integer number = null;
    @SerializedName(value="truck_number")
    private Integer truckNumber = null;
    private Hold hold;
    @SerializedName(value="index")
    private Integer index;
    /**
     * transient, so Gson neither writes nor reads it; it is only kept through the constructor and
     * Parcel.
     */
    private transient boolean noTotes;

    /**
     * Android looks up this public static field named CREATOR to rebuild Tote objects and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<Tote> CREATOR
            = new Parcelable.Creator<Tote>() {
        public Tote createFromParcel(Parcel in) {
            return new Tote(in);
        }

        public Tote[] newArray(int size) {
            return new Tote[size];
        }
    };

    public Tote() {}

    /**
     * Returns -1 when no hold has been set, so callers can tell "no hold" apart from a real id.
     */
    public Integer getHoldId() {
        if(hold!=null) {
            return hold.getMainId();
        } else {
            return -1;
        }
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getNumber() {
        return number;
    }

    public Integer getTruckNumber() {
        return truckNumber;
    }

    public Double getWeight() {
        return weight;
    }

    public boolean isNoTotes() {
        return noTotes;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setTruckNumber(Integer truckNumber) {
        this.truckNumber = truckNumber;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setHold(int holdId) { this.hold = new Hold(holdId); }

    /**
     * Sets every field at once, including the transient noTotes flag, which no setter can change.
     */
    public Tote(Double weight, Integer number, Integer truckNumber, int holdId, Integer index, boolean noTotes) {
        this.hold = new Hold(holdId);
        this.noTotes = noTotes;
        this.weight = weight;
        this.number = number;
        this.truckNumber = truckNumber;
        this.index = index;
    }

    /**
     * Reads in exactly the order writeToParcel writes: hold, noTotes, index, weight, number,
     * truckNumber. Changing one side without the other would put values into the wrong fields.
     */
    protected Tote(Parcel in) {
        hold = Helpers.readParcelableCompat(in, Hold.class);
        // The flag travels as an int, and only 1 reads back as true.
        this.noTotes = in.readInt() == 1;
        // readValue pairs with writeValue, which records a type tag, so null boxed fields come
        // back as null.
        this.index = (Integer)in.readValue(Integer.class.getClassLoader());
        this.weight = (Double)in.readValue(Double.class.getClassLoader());
        this.number = (Integer)in.readValue(Integer.class.getClassLoader());
        this.truckNumber = (Integer)in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0 because a Tote holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(hold,flags);
        dest.writeInt(noTotes ? 1 : 0);
        dest.writeValue(index);
        dest.writeValue(weight);
        dest.writeValue(number);
        dest.writeValue(truckNumber);
    }
}
