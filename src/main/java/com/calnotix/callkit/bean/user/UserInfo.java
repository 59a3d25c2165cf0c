/*
 * Models a user both for JSON and for Parcel transfer between Android components. UserInfo,
 * LiveInfo and Labels each write their fields in writeToParcel and read them back in the Parcel
 * constructor in the same order, so the two must change together; a mismatch shifts every later
 * field. Nested objects are written as Parcelables, so each is rebuilt through its own CREATOR,
 * and a null one reads back as null. MINE is shared static state that any code can reassign.
 */
package com.calnotix.callkit.bean.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calnotix.callkit.call.bean.RandomInfo;

import java.util.List;

/**
 * A user as the servers send it. MINE is the signed-in user; it starts as an empty guest and is
 * replaced on login and logout, so it is never null.
 */
public class UserInfo implements Parcelable {

    /**
     * Not final: a new object is assigned here, so code that kept an old reference still sees the
     * previous user.
     */
    public static UserInfo MINE = new UserInfo();

    public String user_id;
    public String user_no;
    public String credential;
    public String nickname;
    public String avatar;
    public String banner;
    public String area;
    public String mobile;
    public String remark;
    /**
     * 0 unset, 1 男, 2 女
     */
    public int gender;
    public int role_id;
    public int live_status;
    public int moments;
    public long birthday;
    public float star;
    public long total_balance;
    public RandomInfo random_info;
    public LiveInfo live;
    public Labels labels;

    public UserInfo() {
    }

    /**
     * A user gets a user number when the profile is bound; a device-only account has none.
     */
    public boolean isGuest() {
        // TextUtils.isEmpty treats null and "" alike, so a freshly constructed UserInfo, such as
        // the initial MINE, counts as a guest.
        return TextUtils.isEmpty(user_no);
    }

    public static class LiveInfo implements Parcelable {
        /**
         * 0 free, 1 busy, 2 offline
         */
        public int live_status;
        public long fee_standard;
        /**
         * Total call time in seconds.
         */
        public long durations;

        public LiveInfo() {
        }

        /**
         * Reads int, long, long, in the same order writeToParcel below writes them.
         */
        protected LiveInfo(Parcel in) {
            live_status = in.readInt();
            fee_standard = in.readLong();
            durations = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(live_status);
            dest.writeLong(fee_standard);
            dest.writeLong(durations);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<LiveInfo> CREATOR = new Creator<LiveInfo>() {
            @Override
            public LiveInfo createFromParcel(Parcel in) {
                return new LiveInfo(in);
            }

            @Override
            public LiveInfo[] newArray(int size) {
                return new LiveInfo[size];
            }
        };
    }

    public static class Labels implements Parcelable {
        public List<String> industry;
        public List<String> character;

        public Labels() {
        }

        protected Labels(Parcel in) {
            // createStringArrayList gives null when writeStringList got a null list, so a missing
            // label list stays null after the trip.
            industry = in.createStringArrayList();
            character = in.createStringArrayList();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(industry);
            dest.writeStringList(character);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Labels> CREATOR = new Creator<Labels>() {
            @Override
            public Labels createFromParcel(Parcel in) {
                return new Labels(in);
            }

            @Override
            public Labels[] newArray(int size) {
                return new Labels[size];
            }
        };
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected UserInfo(Parcel in) {
        // The nine strings come first, then the ints, the long, the float and the long, then the
        // three Parcelables; a new field needs the same slot on both sides.
        user_id = in.readString();
        user_no = in.readString();
        credential = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        banner = in.readString();
        area = in.readString();
        mobile = in.readString();
        remark = in.readString();
        gender = in.readInt();
        role_id = in.readInt();
        live_status = in.readInt();
        moments = in.readInt();
        birthday = in.readLong();
        star = in.readFloat();
        total_balance = in.readLong();
        // Each readParcelable gets the loader of the nested class so it can find that class's
        // CREATOR.
        random_info = in.readParcelable(RandomInfo.class.getClassLoader());
        live = in.readParcelable(LiveInfo.class.getClassLoader());
        labels = in.readParcelable(Labels.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(user_no);
        dest.writeString(credential);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(banner);
        dest.writeString(area);
        dest.writeString(mobile);
        dest.writeString(remark);
        dest.writeInt(gender);
        dest.writeInt(role_id);
        dest.writeInt(live_status);
        dest.writeInt(moments);
        dest.writeLong(birthday);
        dest.writeFloat(star);
        dest.writeLong(total_balance);
        // writeParcelable records a null marker for a null value, so users without random_info,
        // live or labels still parcel.
        dest.writeParcelable(random_info, flags);
        dest.writeParcelable(live, flags);
        dest.writeParcelable(labels, flags);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild a UserInfo from an Intent extra or Bundle, and
     * newArray for typed arrays.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
