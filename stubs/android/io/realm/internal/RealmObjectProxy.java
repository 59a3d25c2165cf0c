/* Stand-in for Realm Java's io.realm.internal.RealmObjectProxy: the interface of the generated proxies. This stand-in makes no proxies, so beans never implement it. */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
