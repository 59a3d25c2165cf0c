/*
 * Persisted category record keyed by categoryId, with income and system flags, an icon and a
 * title. It also carries an in-memory selection flag. The parcel form writes the persisted fields
 * through accessors in a fixed order and appends the selection flag as the last byte. Equality and
 * hashing use the id alone, so two copies that differ only in selection or title count as equal.
 */
package com.calnotix.accounting.bean;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.KACategoryRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.Date;

/**
 * 分类
 */
public class KACategory extends RealmObject implements Parcelable, KACategoryRealmProxyInterface, Serializable {

    @PrimaryKey
    public String categoryId;

    public Date createTime;

    public Date updateTime;

    /**
     * true:收入,false:支出
     */
    public boolean incomeFlag;

    /**
     * true:系统,false:用户
     */
    public boolean systemFlag;

    /**
     * 图标
     */
    public String icon;

    /**
     * 标题
     */
    public String title;

    /**
     * Marked to be skipped by Realm, so selection is not stored in the database, yet it is still
     * written and read in the parcel.
     */
    @Ignore
    public boolean isSelected;

    /**
     * The body runs only for an instance that implements RealmObjectProxy. For a plain KACategory
     * it does nothing.
     */
    public KACategory() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Field order must match writeToParcel: id, two dates, income flag, system flag, icon, title,
     * then selection.
     */
    protected KACategory(Parcel in) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$categoryId(in.readString());
        realmSet$createTime(new Date(in.readLong()));
        realmSet$updateTime(new Date(in.readLong()));
        realmSet$incomeFlag(in.readByte() != 0);
        realmSet$systemFlag(in.readByte() != 0);
        realmSet$icon(in.readString());
        realmSet$title(in.readString());
        // Read straight into the field, since isSelected has no accessor. It must stay last,
        // because writeToParcel writes it last.
        isSelected = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses categoryId alone, ignoring isSelected and every other field. Anything but a
        // KACategory differs.
        return o instanceof KACategory && realmGet$categoryId().equals(((KACategory) o).realmGet$categoryId());
    }

    @Override
    public int hashCode() {
        // Null-safe, unlike equals, and consistent with it because both look only at the id.
        return realmGet$categoryId() == null ? 0 : realmGet$categoryId().hashCode();
    }

    /**
     * Lets Android rebuild a KACategory, for example when it is nested inside a parceled KABill.
     */
    public static final Creator<KACategory> CREATOR = new Creator<KACategory>() {
        @Override
        public KACategory createFromParcel(Parcel in) {
            return new KACategory(in);
        }

        @Override
        public KACategory[] newArray(int size) {
            return new KACategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$categoryId());
        // Both dates are dereferenced here, so they must be non-null before parceling.
        dest.writeLong(realmGet$createTime().getTime());
        dest.writeLong(realmGet$updateTime().getTime());
        // Two flag bytes follow in the order income, then system. The constructor decodes them in
        // that same order, treating any non-zero byte as true.
        dest.writeByte((byte) (realmGet$incomeFlag() ? 1 : 0));
        dest.writeByte((byte) (realmGet$systemFlag() ? 1 : 0));
        dest.writeString(realmGet$icon());
        dest.writeString(realmGet$title());
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public String toString() {
        // Built through the accessors and leaves out isSelected.
        return "id: " + realmGet$categoryId() + ", createTime: " + realmGet$createTime() + ", updateTime: " + realmGet$updateTime() + ", incomeFlag: " + realmGet$incomeFlag() + ", systemFlag: " + realmGet$systemFlag() + ", icon: " + realmGet$icon() + ", title: " + realmGet$title();
    }

    /**
     * Other methods here use these accessors instead of the fields, so a subclass that overrides
     * them controls what they read.
     */
    @Override
    public String realmGet$categoryId() {
        return categoryId;
    }

    @Override
    public void realmSet$categoryId(String categoryId) {
        this.categoryId = categoryId;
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
    public boolean realmGet$systemFlag() {
        return systemFlag;
    }

    @Override
    public void realmSet$systemFlag(boolean systemFlag) {
        this.systemFlag = systemFlag;
    }

    @Override
    public String realmGet$icon() {
        return icon;
    }

    @Override
    public void realmSet$icon(String icon) {
        this.icon = icon;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }
}
