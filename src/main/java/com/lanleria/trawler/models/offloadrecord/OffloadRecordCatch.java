/*
 * Models one catch line of an offload record. Species, buyer/processor, category, state and form
 * are held as objects wrapping an id, next to weights, pieces, conversion factor and totes. The id
 * getters turn a missing object into a default: 0 for species and buyer/processor, -1 for
 * category, state and form. The numeric getters turn null into zero. equals and hashCode use only
 * the five ids. Gson field names come from the SerializedName annotations, while the Parcelable
 * path writes and reads the fields in one fixed order.
 */
package com.lanleria.trawler.models.offloadrecord;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.model.Species;
import com.lanleria.trawler.model.Tote;

import java.util.ArrayList;
import java.util.Objects;

public class OffloadRecordCatch implements Parcelable {

    @SerializedName(value = "uuid")
    String uuid;
    Species species;
    @SerializedName(value = "buyer_processor")
    BuyerProcessor buyerProcessor;
    Category category;
    State state;
    Form form;
    @SerializedName(value = "weight")
    Double productWeight;
    @SerializedName(value = "conversion_factor")
    Double CF;
    @SerializedName(value = "round_weight")
    Integer roundWeight;
    @SerializedName(value = "pieces")
    Integer pieces;
    @SerializedName(value = "ice_weight")
    Double iceWeight;
    private ArrayList<Tote> totes;

    /**
     * Being transient keeps these flags out of Java serialization and out of Gson output. They are
     * not written to the parcel either, so after unparceling they are false.
     */
    transient public boolean offalToteEntry;
    transient public boolean isDuplicateEntry;

    /**
     * A missing buyer/processor yields 0. Because of that, equals cannot tell a catch with
     * setBuyerProcessorId(0) from one where no buyer/processor was ever set.
     */
    public Integer getBuyerProcessorId() {
        if (buyerProcessor != null) {
            return buyerProcessor.getMainId();
        } else {
            return 0;
        }
    }

    public Double getConversionFactor() {
        return CF == null ? 0.0d : CF;
    }

    /**
     * A missing category yields -1, unlike species and buyer/processor, which fall back to 0.
     */
    public Integer getCategoryId() {
        if (category != null) {
            return category.getMainId();
        } else {
            return -1;
        }
    }

    public Integer getFormId() {
        if (form != null) {
            return form.getMainId();
        } else {
            return -1;
        }
    }

    public Double getIceWeight() {
        return iceWeight == null ? 0.0d : iceWeight;
    }

    /**
     * Identity is the five ids only. Two catches with species 5, buyer/processor 2 and no
     * category, state or form are equal even if their uuids, weights or totes differ. A non-catch
     * argument, including null, fails the instanceof check and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OffloadRecordCatch)) {
            return false;
        }
        return
                getSpeciesId().equals(((OffloadRecordCatch) obj).getSpeciesId()) &&
                        getBuyerProcessorId().equals(((OffloadRecordCatch) obj).getBuyerProcessorId()) &&
                        getCategoryId().equals(((OffloadRecordCatch) obj).getCategoryId()) &&
                        getStateId().equals(((OffloadRecordCatch) obj).getStateId()) &&
                        getFormId().equals(((OffloadRecordCatch) obj).getFormId());
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so HashSet and HashMap lookups stay
        // consistent; change both methods together.
        return Objects.hash(getSpeciesId(), getBuyerProcessorId(), getCategoryId(), getStateId(), getFormId());
    }

    public Integer getPieces() {
        return pieces == null ? 0 : pieces;
    }

    public Double getProductWeight() {
        return productWeight == null ? 0.0d : productWeight;
    }

    public Integer getRoundWeight() {
        return roundWeight == null ? 0 : roundWeight;
    }

    public Integer getSpeciesId() {
        if (species != null) {
            return species.getMainId();
        } else {
            return 0;
        }
    }

    public Integer getStateId() {
        if (state != null) {
            return state.getMainId();
        } else {
            return -1;
        }
    }

    /**
     * This can be null on a catch built with the no-arg constructor; the parcel pair writes a null
     * list and reads it back as null.
     */
    public ArrayList<Tote> getTotes() {
        return totes;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Replaces any previous buyer/processor object with a new one that holds only this id; the
     * same pattern applies to the other id setters.
     */
    public void setBuyerProcessorId(int mainId) {
        this.buyerProcessor = new BuyerProcessor(mainId);
    }

    public void setConversionFactor(Double conversionFactor) {
        this.CF = conversionFactor;
    }

    public void setCategoryId(int mainId) {
        this.category = new Category(mainId);
    }

    public void setFormId(int mainId) {
        this.form = new Form(mainId);
    }

    public void setIceWeight(Double iceWeight) {
        this.iceWeight = iceWeight;
    }

    public void setPieces(Integer pieces) {
        this.pieces = pieces;
    }

    public void setProductWeight(Double productWeight) {
        this.productWeight = productWeight;
    }

    public void setRoundWeight(Integer roundWeight) {
        this.roundWeight = roundWeight;
    }

    public void setSpeciesId(int species) {
        this.species = new Species(species);
    }

    public void setStateId(int mainId) {
        this.state = new State(mainId);
    }

    public void setTotes(ArrayList<Tote> totes) {
        this.totes = totes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the parcel constructor field by field. Numbers go through the
     * getters, so a null is stored as zero. For example, iceWeight null gives getIceWeight 0.0,
     * which is written and then read back as 0.0, not null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeParcelable(this.species, flags);
        dest.writeParcelable(this.buyerProcessor, flags);
        dest.writeParcelable(this.category, flags);
        dest.writeParcelable(this.state, flags);
        dest.writeParcelable(this.form, flags);
        dest.writeDouble(getProductWeight());
        dest.writeDouble(getConversionFactor());
        dest.writeInt(getRoundWeight());
        dest.writeInt(getPieces());
        dest.writeDouble(getIceWeight());
        dest.writeTypedList(this.totes);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Reads in exactly the order writeToParcel wrote. The nested objects come back through
     * Helpers.readParcelableCompat with their class.
     */
    protected OffloadRecordCatch(Parcel in) {
        this.uuid = in.readString();
        this.species = Helpers.readParcelableCompat(in, Species.class);
        this.buyerProcessor = Helpers.readParcelableCompat(in, BuyerProcessor.class);
        this.category = Helpers.readParcelableCompat(in, Category.class);
        this.state = Helpers.readParcelableCompat(in, State.class);
        this.form = Helpers.readParcelableCompat(in, Form.class);
        // The primitive reads are autoboxed, so after unparceling these five fields are never
        // null, even if they were null before writing.
        this.productWeight = in.readDouble();
        this.CF = in.readDouble();
        this.roundWeight = in.readInt();
        this.pieces = in.readInt();
        this.iceWeight = in.readDouble();
        this.totes = in.createTypedArrayList(Tote.CREATOR);
    }

    /**
     * Leaves every field null, totes included; the getters supply the defaults.
     */
    public OffloadRecordCatch() {
    }

    /**
     * Android reads this static field to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<OffloadRecordCatch> CREATOR = new Creator<OffloadRecordCatch>() {
        @Override
        public OffloadRecordCatch createFromParcel(Parcel in) {
            return new OffloadRecordCatch(in);
        }

        @Override
        public OffloadRecordCatch[] newArray(int size) {
            return new OffloadRecordCatch[size];
        }
    };
}
