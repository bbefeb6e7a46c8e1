/*
 * Carries a state id through a Parcel or Bundle; writeToParcel and the Parcel constructor agree on
 * one layout, a single int.
 */
package com.lanleria.trawler.models.offloadrecord;

import android.os.Parcel;
import android.os.Parcelable;

public class State implements Parcelable {

    private Integer mainId;

    /**
     * The static CREATOR that Parcelable requires; unparceling code calls it for single States and
     * for arrays.
     */
    public static final Creator<State> CREATOR = new Creator<State>() {
        @Override
        public State createFromParcel(Parcel in) {
            return new State(in);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };

    public State(Integer mainId) {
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
     * Reads the int that writeToParcel wrote, so the two must change together.
     */
    protected State(Parcel in) {
        this.mainId = in.readInt();
    }
}
