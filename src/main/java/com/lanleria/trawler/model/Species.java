/*
 * Wraps one species id so it can travel in a Parcel or Bundle between Android components; the id
 * is written as a single int and read back the same way.
 */
package com.lanleria.trawler.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Species implements Parcelable {

    private Integer mainId;

    /**
     * Parcelable requires this static CREATOR; the system uses it to rebuild single instances and
     * arrays when unparceling.
     */
    public static final Creator<Species> CREATOR = new Creator<Species>() {
        @Override
        public Species createFromParcel(Parcel in) {
            return new Species(in);
        }

        @Override
        public Species[] newArray(int size) {
            return new Species[size];
        }
    };

    public Species(Integer mainId) {
        this.mainId = mainId;
    }

    public Integer getMainId() {
        return mainId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mainId);
    }

    /**
     * Reads the one int in the same position writeToParcel wrote it.
     */
    protected Species(Parcel in) {
        this.mainId = in.readInt();
    }
}
