/* Stand-in for the io.realm.KABookRealmProxyInterface that Realm's annotation processor generates for KABook. */
package io.realm;

import java.util.Date;

public interface KABookRealmProxyInterface {
    String realmGet$bookId();

    void realmSet$bookId(String bookId);

    Date realmGet$createTime();

    void realmSet$createTime(Date createTime);

    Date realmGet$updateTime();

    void realmSet$updateTime(Date updateTime);

    String realmGet$name();

    void realmSet$name(String name);
}
