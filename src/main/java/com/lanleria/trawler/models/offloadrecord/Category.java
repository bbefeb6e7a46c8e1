/*
 * Carries a category id through a Parcel or Bundle, so it can be passed between activities and
 * fragments or kept in saved state as one int.
 */
package com.lanleria.trawler.models.offloadrecord;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {

    private Integer mainId;

    /**
     * The platform finds this static CREATOR when unparceling, to build one Category or an array
     * of them.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category(Integer mainId) {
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
     * Must read exactly what writeToParcel wrote, in the same order: a single int.
     */
    protected Category(Parcel in) {
        this.mainId = in.readInt();
    }
}
