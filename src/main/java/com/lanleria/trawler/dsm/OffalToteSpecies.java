/*
 * Holds the data for one species line in an offal tote: name, quantity, weight, rate, piece count,
 * species id and a selected flag. It can be passed as Serializable or as Parcelable. For
 * Parcelable, the parcel constructor reads fields in exactly the order writeToParcel writes them.
 * Equality depends on species id alone.
 */
package com.lanleria.trawler.dsm;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OffalToteSpecies implements Serializable, Parcelable {

    String speciesName;
    double quantity;
    double weight;
    double rate;
    int pieceCount;
    int speciesId;
    /**
     * This field is public and has no accessors. In a parcel it is stored as a single byte.
     */
    public boolean selected;

    public OffalToteSpecies() {}

    public double getRate() { return rate; }

    public double getQuantity() {
        return quantity;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public String getSpeciesName() {
        return speciesName;
    }

    public double getWeight() {
        return weight;
    }


    @Override
    public boolean equals(Object object) {
        // Only speciesId is compared, so two lines for the same species with different quantities
        // or weights count as equal, for example in List.contains or List.remove.
        return this.getSpeciesId() == ((OffalToteSpecies) object).getSpeciesId();
    }

    public void setRate(double rate) { this.rate = rate; }
    public void setQuantity(double quantity) { this.quantity = quantity; }
    public void setSpeciesId(int speciesId) { this.speciesId = speciesId; }
    public void setSpeciesName(String speciesName) { this.speciesName = speciesName; }
    public void setWeight(double weight) { this.weight = weight; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.speciesName);
        dest.writeDouble(this.quantity);
        dest.writeDouble(this.weight);
        dest.writeInt(this.pieceCount);
        dest.writeInt(this.speciesId);
        // The boolean is written as a byte, 1 for true and 0 for false. Rate is written last, so
        // the parcel constructor must read it last.
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeDouble(this.rate);
    }

    /**
     * The read order must match writeToParcel exactly: a string, two doubles, two ints, a byte,
     * then a double. Moving any read shifts every field after it.
     */
    protected OffalToteSpecies(Parcel in) {
        this.speciesName = in.readString();
        this.quantity = in.readDouble();
        this.weight = in.readDouble();
        this.pieceCount = in.readInt();
        this.speciesId = in.readInt();
        this.selected = in.readByte() != 0;
        this.rate = in.readDouble();
    }

    public static final Parcelable.Creator<OffalToteSpecies> CREATOR = new Parcelable.Creator<OffalToteSpecies>() {
        @Override
        public OffalToteSpecies createFromParcel(Parcel source) {
            return new OffalToteSpecies(source);
        }

        @Override
        public OffalToteSpecies[] newArray(int size) {
            return new OffalToteSpecies[size];
        }
    };
}
