/* Stand-in for the io.realm.KABillRealmProxyInterface that Realm's annotation processor generates for KABill. */
package io.realm;

import com.calnotix.accounting.bean.KABook;
import com.calnotix.accounting.bean.KACategory;

import java.util.Date;

public interface KABillRealmProxyInterface {
    String realmGet$billId();

    void realmSet$billId(String billId);

    Date realmGet$createTime();

    void realmSet$createTime(Date createTime);

    Date realmGet$updateTime();

    void realmSet$updateTime(Date updateTime);

    boolean realmGet$incomeFlag();

    void realmSet$incomeFlag(boolean incomeFlag);

    float realmGet$money();

    void realmSet$money(float money);

    String realmGet$remark();

    void realmSet$remark(String remark);

    KACategory realmGet$category();

    void realmSet$category(KACategory category);

    KABook realmGet$book();

    void realmSet$book(KABook book);
}
