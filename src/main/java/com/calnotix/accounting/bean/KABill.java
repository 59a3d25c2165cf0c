/*
 * Persisted income or expense record keyed by billId and linked to one category and one book. It
 * can be parceled, writing and reading its fields in one fixed order and nesting the category and
 * book as parcelables. Bills are ordered by update time and are equal by id. Every method here
 * reads and writes through the realmGet$/realmSet$ accessors rather than the fields.
 */
package com.calnotix.accounting.bean;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.KABillRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * 收支纪录
 */
@SuppressWarnings("unchecked")
public class KABill extends RealmObject implements Parcelable, KABillRealmProxyInterface, Serializable, Comparable<KABill>, Comparator<KABill> {

    @PrimaryKey
    public String billId;
    public Date createTime;
    public Date updateTime;

    /**
     * true: 收入，false:支出
     */
    public boolean incomeFlag;

    /**
     * 收支金额
     */
    public float money;

    /**
     * 备注
     */
    public String remark;

    /**
     * 分类
     */
    public KACategory category;

    /**
     * 账本
     */
    public KABook book;

    /**
     * The body runs only for an instance that implements RealmObjectProxy. For a plain KABill it
     * does nothing.
     */
    public KABill() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts and corrupts every later field.
     */
    protected KABill(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$billId(in.readString());
        realmSet$createTime(new Date(in.readLong()));
        realmSet$updateTime(new Date(in.readLong()));
        realmSet$incomeFlag(in.readByte() != 0);
        realmSet$money(in.readFloat());
        realmSet$remark(in.readString());
        // Category and book are rebuilt from nested parcels, using their own class loaders to find
        // each CREATOR.
        realmSet$category(in.readParcelable(KACategory.class.getClassLoader()));
        realmSet$book(in.readParcelable(KABook.class.getClassLoader()));
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses billId alone, which must be non-null here. Anything but a KABill differs.
        if (!(o instanceof KABill)) {
            return false;
        }
        KABill bill = ((KABill) o);
        return realmGet$billId().equals(bill.realmGet$billId());
    }

    @Override
    public int hashCode() {
        // Null-safe, unlike equals: a null id hashes to 0.
        return realmGet$billId() == null ? 0 : realmGet$billId().hashCode();
    }

    /**
     * Lets Android rebuild a KABill from a parcel through the protected constructor.
     */
    public static final Creator<KABill> CREATOR = new Creator<KABill>() {
        @Override
        public KABill createFromParcel(Parcel in) {
            return new KABill(in);
        }

        @Override
        public KABill[] newArray(int size) {
            return new KABill[size];
        }
    };

    @Override
    public int compare(KABill o1, KABill o2) {
        // Ignores this and orders the two arguments by update time, oldest first, so both times
        // must be non-null. For example, a 09:00 bill against a 10:00 bill gives a negative
        // result.
        return Long.compare(o1.realmGet$updateTime().getTime(), o2.realmGet$updateTime().getTime());
    }

    @Override
    public int compareTo(KABill o) {
        // Natural order matches compare: ascending update time, so sorting puts older bills first.
        return Long.compare(this.realmGet$updateTime().getTime(), o.realmGet$updateTime().getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$billId());
        // Both dates are dereferenced here, so createTime and updateTime must be set before
        // parceling.
        dest.writeLong(realmGet$createTime().getTime());
        dest.writeLong(realmGet$updateTime().getTime());
        // The flag travels as one byte, 1 for income and 0 for pay. The reader treats any non-zero
        // byte as income.
        dest.writeByte((byte) (realmGet$incomeFlag() ? 1 : 0));
        dest.writeFloat(realmGet$money());
        dest.writeString(realmGet$remark());
        dest.writeParcelable(realmGet$category(), flags);
        dest.writeParcelable(realmGet$book(), flags);
    }

    /**
     * The methods above call these accessors instead of the fields, so a subclass that overrides
     * them decides what parceling, equality and ordering see.
     */
    @Override
    public String realmGet$billId() {
        return billId;
    }

    @Override
    public void realmSet$billId(String billId) {
        this.billId = billId;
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
    public boolean realmGet$incomeFlag() {
        return incomeFlag;
    }

    @Override
    public void realmSet$incomeFlag(boolean incomeFlag) {
        this.incomeFlag = incomeFlag;
    }

    @Override
    public float realmGet$money() {
        return money;
    }

    @Override
    public void realmSet$money(float money) {
        this.money = money;
    }

    @Override
    public String realmGet$remark() {
        return remark;
    }

    @Override
    public void realmSet$remark(String remark) {
        this.remark = remark;
    }

    @Override
    public KACategory realmGet$category() {
        return category;
    }

    @Override
    public void realmSet$category(KACategory category) {
        this.category = category;
    }

    @Override
    public KABook realmGet$book() {
        return book;
    }

    @Override
    public void realmSet$book(KABook book) {
        this.book = book;
    }
}
