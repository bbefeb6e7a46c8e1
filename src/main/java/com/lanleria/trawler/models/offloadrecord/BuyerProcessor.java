package com.lanleria.trawler.models.offloadrecord;

import android.os.Parcel;
import android.os.Parcelable;

public class BuyerProcessor implements Parcelable {

    private Integer mainId;

    public static final Creator<BuyerProcessor> CREATOR = new Creator<BuyerProcessor>() {
        @Override
        public BuyerProcessor createFromParcel(Parcel in) {
            return new BuyerProcessor(in);
        }

        @Override
        public BuyerProcessor[] newArray(int size) {
            return new BuyerProcessor[size];
        }
    };

    public BuyerProcessor(Integer mainId) {
        this.mainId = mainId;
    }

    public Integer getMainId() {
        return mainId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes exactly one value that may be null; the parcel constructor must read that single value
     * back in the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.mainId);
    }

    /**
     * Reads mainId as a nullable Integer, so a null id survives unparceling.
     */
    protected BuyerProcessor(Parcel in) {
        this.mainId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public BuyerProcessor() {
    }
}
