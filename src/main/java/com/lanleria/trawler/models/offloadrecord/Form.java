package com.lanleria.trawler.models.offloadrecord;

import android.os.Parcel;
import android.os.Parcelable;

public class Form implements Parcelable {

    private Integer mainId;

    public static final Creator<Form> CREATOR = new Creator<Form>() {
        @Override
        public Form createFromParcel(Parcel in) {
            return new Form(in);
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };

    public Form(Integer mainId) {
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
     * The parcel holds one nullable Integer value, which the parcel constructor reads back; both sides must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.mainId);
    }

    /**
     * After unparceling, mainId is null only if it was null when written.
     */
    protected Form(Parcel in) {
        this.mainId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Form() {
    }
}
