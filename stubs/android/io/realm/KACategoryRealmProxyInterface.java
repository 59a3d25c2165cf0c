/* Stand-in for the io.realm.KACategoryRealmProxyInterface that Realm's annotation processor generates for KACategory. */
package io.realm;

import java.util.Date;

public interface KACategoryRealmProxyInterface {
    String realmGet$categoryId();

    void realmSet$categoryId(String categoryId);

    Date realmGet$createTime();

    void realmSet$createTime(Date createTime);

    Date realmGet$updateTime();

    void realmSet$updateTime(Date updateTime);

    boolean realmGet$incomeFlag();

    void realmSet$incomeFlag(boolean incomeFlag);

    boolean realmGet$systemFlag();

    void realmSet$systemFlag(boolean systemFlag);

    String realmGet$icon();

    void realmSet$icon(String icon);

    String realmGet$title();

    void realmSet$title(String title);
}
