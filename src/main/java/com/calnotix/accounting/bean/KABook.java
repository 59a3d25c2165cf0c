/*
 * Persisted book record keyed by bookId, holding create and update times and a name. It is
 * parceled in one fixed field order through its accessors, compared for equality by id alone, and
 * printed as its bare name.
 */
package com.calnotix.accounting.bean;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.KABookRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.Date;

/**
 * 账本信息
 */
public class KABook extends RealmObject implements Parcelable, KABookRealmProxyInterface, Serializable {

    @PrimaryKey
    public String bookId;

    public Date createTime;

    public Date updateTime;

    public String name;

    /**
     * The body runs only for an instance that implements RealmObjectProxy. For a plain KABook it
     * does nothing.
     */
    public KABook() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Field order must match writeToParcel exactly: id, create time, update time, name.
     */
    protected KABook(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$bookId(in.readString());
        realmSet$createTime(new Date(in.readLong()));
        realmSet$updateTime(new Date(in.readLong()));
        realmSet$name(in.readString());
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses bookId alone, which must be non-null here. Anything but a KABook differs.
        return o instanceof KABook && realmGet$bookId().equals(((KABook) o).realmGet$bookId());
    }

    @Override
    public int hashCode() {
        // Null-safe, unlike equals: a null id hashes to 0.
        return realmGet$bookId() == null ? 0 : realmGet$bookId().hashCode();
    }

    /**
     * Lets Android rebuild a KABook, for example when it is nested inside a parceled KABill.
     */
    public static final Creator<KABook> CREATOR = new Creator<KABook>() {
        @Override
        public KABook createFromParcel(Parcel in) {
            return new KABook(in);
        }

        @Override
        public KABook[] newArray(int size) {
            return new KABook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$bookId());
        // Both dates are dereferenced here, so they must be non-null before a book, or a bill
        // holding it, is parceled.
        dest.writeLong(realmGet$createTime().getTime());
        dest.writeLong(realmGet$updateTime().getTime());
        dest.writeString(realmGet$name());
    }

    /**
     * Other methods here use these accessors instead of the fields, so a subclass that overrides
     * them controls what they read.
     */
    @Override
    public String realmGet$bookId() {
        return bookId;
    }

    @Override
    public void realmSet$bookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public Date realmGet$createTime() {
        return createTime;
    }

    @Override
    public void realmSet$createTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public Date realmGet$updateTime() {
        return updateTime;
    }

    @Override
    public void realmSet$updateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns only the name, which may be null, so a book appears in text as its name.
        return realmGet$name();
    }
}
