/*
 * Parcelable wrapper around one nullable Integer id. writeToParcel stores it with writeValue and
 * the parcel constructor reads it back with readValue, so a null id survives the round trip.
 * Android rebuilds instances and arrays through CREATOR.
 */
package com.lanleria.trawler.models.offloadrecord;

import android.os.Parcel;
import android.os.Parcelable;

public class Hold implements Parcelable {

    private Integer mainId;

    public static final Creator<Hold> CREATOR = new Creator<Hold>() {
        @Override
        public Hold createFromParcel(Parcel in) {
            return new Hold(in);
        }

        @Override
        public Hold[] newArray(int size) {
            return new Hold[size];
        }
    };

    public Hold(Integer mainId) {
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
        dest.writeValue(this.mainId);
    }

    protected Hold(Parcel in) {
        this.mainId = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
