/* Stand-in for Realm Java's io.realm.RealmObject: a managed object is the store's own instance (see RealmStore). */
package io.realm;

public abstract class RealmObject {
    /** The store holding this object; null while unmanaged. */
    transient RealmStore store;
    transient boolean invalid;

    /** Removes the object from its store; it is invalid afterwards, and links to it become null. */
    public final void deleteFromRealm() {
        synchronized (RealmStore.LOCK) {
            if (store == null) {
                throw new IllegalStateException(invalid ? "Object is no longer valid" : "Object is not managed by Realm");
            }
            Realm.checkWritable(store);
            store.delete(this);
        }
    }

    /** False once deleted or once its store was closed; unmanaged objects are valid. */
    public final boolean isValid() {
        return !invalid;
    }
}
