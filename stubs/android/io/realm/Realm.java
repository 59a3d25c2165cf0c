/*
 * Stand-in for Realm Java's io.realm.Realm (its native library and bytecode transformer can't run
 * here). Objects live in memory in one RealmStore per database file; each commit writes the whole
 * store to the file as JSON, and a file is read again once its last instance has closed.
 * Instances are reference counted per thread and file.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    static volatile File filesDir;
    private static RealmConfiguration defaultConfiguration;
    /** Loaded stores by absolute file path; guarded by RealmStore.LOCK. */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final RealmStore store;
    private final Thread thread;
    private int refCount;
    private boolean inTransaction;
    private final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();

    private Realm(RealmStore store, Thread thread) {
        this.store = store;
        this.thread = thread;
    }

    /**
     * Each call replaces the default configuration here, even one set by setDefaultConfiguration,
     * while Realm sets it up only on its first init.
     */
    public static void init(Context context) {
        synchronized (RealmStore.LOCK) {
            filesDir = context.getFilesDir();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (RealmStore.LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (RealmStore.LOCK) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (RealmStore.LOCK) {
            String path = configuration.file.getAbsolutePath();
            RealmStore store = STORES.get(path);
            if (store == null) {
                store = new RealmStore(configuration.file);
                STORES.put(path, store);
            }
            Thread current = Thread.currentThread();
            Realm realm = store.instances.get(current);
            if (realm == null) {
                realm = new Realm(store, current);
                store.instances.put(current, realm);
            }
            realm.refCount++;
            return realm;
        }
    }

    public boolean isClosed() {
        synchronized (RealmStore.LOCK) {
            return refCount <= 0;
        }
    }

    /** Releases one reference; the last one closes the instance, and the last instance of a file drops its store. */
    @Override
    public void close() {
        synchronized (RealmStore.LOCK) {
            if (refCount <= 0 || --refCount > 0) {
                return;
            }
            inTransaction = false;
            results.clear();
            store.instances.remove(thread);
            if (store.instances.isEmpty()) {
                STORES.remove(store.file.getAbsolutePath());
                store.invalidate();
            }
        }
    }

    /**
     * Transactions on different threads don't exclude each other in this stub, while Realm makes
     * beginTransaction wait until another thread's write transaction has ended.
     */
    public void beginTransaction() {
        synchronized (RealmStore.LOCK) {
            checkOpen();
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            inTransaction = true;
        }
    }

    /** Writes the store to its file, re-runs every live result of the file and posts their listeners. */
    public void commitTransaction() {
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (RealmStore.LOCK) {
            checkOpen();
            if (!inTransaction) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
            }
            inTransaction = false;
            store.save();
            for (Realm realm : store.instances.values()) {
                for (WeakReference<RealmResults<?>> ref : realm.results) {
                    RealmResults<?> result = ref.get();
                    if (result != null) {
                        live.add(result);
                    }
                }
            }
        }
        for (RealmResults<?> result : live) {
            result.onCommit();
        }
    }

    /** Inserts the object, or updates the stored one with the same primary key, linked objects too; returns the stored one. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (RealmStore.LOCK) {
            checkOpen();
            checkWritable(store);
            return (E) store.upsert(object, new IdentityHashMap<RealmObject, RealmObject>());
        }
    }

    /** A detached deep copy, made of new instances. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (RealmStore.LOCK) {
            checkOpen();
            return (E) RealmStore.copy(object, new IdentityHashMap<RealmObject, RealmObject>());
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        synchronized (RealmStore.LOCK) {
            checkOpen();
            Map<RealmObject, RealmObject> copies = new IdentityHashMap<>();
            List<E> list = new ArrayList<>();
            for (E object : objects) {
                list.add((E) RealmStore.copy(object, copies));
            }
            return list;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    void track(RealmResults<?> result) {
        synchronized (RealmStore.LOCK) {
            for (Iterator<WeakReference<RealmResults<?>>> it = results.iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            results.add(new WeakReference<RealmResults<?>>(result));
        }
    }

    /**
     * Only the closed state is checked here; Realm also throws IllegalStateException when an
     * instance is used from a thread other than the one that opened it.
     */
    void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** Writes need a transaction on this thread's instance of the store. Called with RealmStore.LOCK held. */
    static void checkWritable(RealmStore store) {
        Realm realm = store.instances.get(Thread.currentThread());
        if (realm == null || !realm.inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
