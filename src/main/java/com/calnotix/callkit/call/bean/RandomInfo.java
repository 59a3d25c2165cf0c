/*
 * Holds a user id and three long values (balance, limit and duration) and flattens them to an
 * Android Parcel, so the object can be rebuilt elsewhere through CREATOR.
 */
package com.calnotix.callkit.call.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RandomInfo implements Parcelable {

    public String user_id;
    public long balance;
    public long limit;
    public long duration;

    public RandomInfo() {
    }

    /**
     * The read order must mirror writeToParcel: the string first, then balance, limit and duration
     * as longs.
     */
    protected RandomInfo(Parcel in) {
        user_id = in.readString();
        balance = in.readLong();
        limit = in.readLong();
        duration = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeLong(balance);
        dest.writeLong(limit);
        dest.writeLong(duration);
    }

    public static final Parcelable.Creator<RandomInfo> CREATOR = new Parcelable.Creator<RandomInfo>() {
        @Override
        public RandomInfo createFromParcel(Parcel in) {
            return new RandomInfo(in);
        }

        @Override
        public RandomInfo[] newArray(int size) {
            return new RandomInfo[size];
        }
    };
}
