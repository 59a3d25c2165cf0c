/* Stand-in for Realm Java's io.realm.RealmChangeListener: called on its thread's Looper after the data changed. */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
