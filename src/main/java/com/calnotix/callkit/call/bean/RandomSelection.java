/*
 * Wraps one int, gender, as a Parcelable so the value can be written to an Android Parcel and
 * rebuilt from it.
 */
package com.calnotix.callkit.call.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RandomSelection implements Parcelable {

    public int gender;

    public RandomSelection() {
    }

    /**
     * The single int is the whole parcel payload, matching writeToParcel.
     */
    protected RandomSelection(Parcel in) {
        gender = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gender);
    }

    public static final Parcelable.Creator<RandomSelection> CREATOR = new Parcelable.Creator<RandomSelection>() {
        @Override
        public RandomSelection createFromParcel(Parcel in) {
            return new RandomSelection(in);
        }

        @Override
        public RandomSelection[] newArray(int size) {
            return new RandomSelection[size];
        }
    };
}
