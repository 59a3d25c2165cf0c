/*
 * A gift entry (number, price, name, image link, count) that can be passed through an Android
 * Parcel, sorted by price and marked as selected in a list. The selection flag travels in the
 * parcel; isSender does not.
 */
package com.calnotix.callkit.call.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftInfo implements Parcelable, Comparable<GiftInfo> {

    public String giftNo;
    public long price;
    public String gift;
    public String href;
    public int count;

    /**
     * Not written to the parcel, so a copy rebuilt by CREATOR always has it false.
     */
    public transient boolean isSender;

    public boolean isChecked;

    public GiftInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other shifts every later field.
     */
    protected GiftInfo(Parcel in) {
        giftNo = in.readString();
        price = in.readLong();
        isChecked = in.readByte() != 0;
        gift = in.readString();
        href = in.readString();
        count = in.readInt();
    }

    public void toggle() {
        isChecked = !isChecked;
    }

    @Override
    public int compareTo(GiftInfo other) {
        return (int) (price - other.price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(giftNo);
        dest.writeLong(price);
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeString(gift);
        dest.writeString(href);
        dest.writeInt(count);
    }

    public static final Parcelable.Creator<GiftInfo> CREATOR = new Parcelable.Creator<GiftInfo>() {
        @Override
        public GiftInfo createFromParcel(Parcel in) {
            return new GiftInfo(in);
        }

        @Override
        public GiftInfo[] newArray(int size) {
            return new GiftInfo[size];
        }
    };
}
