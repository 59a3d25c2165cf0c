/*
 * Stand-in for Realm Java's io.realm.RealmResults: a live list of a query's managed objects. Each
 * commit on its file re-runs the query (at once on the committing thread, else on this list's
 * Looper) and then calls the change listeners on the Looper of the thread that made the list.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sort;
    /** The Looper of the creating thread; null on a thread without one. */
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows = Collections.emptyList();

    RealmResults(Realm realm, RealmQuery<E> query, String sortField, Sort sort, boolean async) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sort = sort;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        realm.track(this);
        if (async && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!RealmResults.this.realm.isClosed()) {
                        refresh();
                        notifyListeners();
                    }
                }
            });
        } else {
            refresh();
        }
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (handler == null) {
            throw new IllegalStateException("Listeners can only be added on a thread with a Looper");
        }
        realm.checkOpen();
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /** Deletes every object of the list from the store (inside a transaction); the list is empty afterwards. */
    public boolean deleteAllFromRealm() {
        boolean deleted = false;
        for (E object : rows) {
            if (object.isValid()) {
                object.deleteFromRealm();
                deleted = true;
            }
        }
        refresh();
        return deleted;
    }

    private void refresh() {
        rows = Collections.unmodifiableList(query.run(sortField, sort));
    }

    private void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }

    /** Called on the committing thread after a commit on this list's file. */
    void onCommit() {
        final boolean here = handler == null || handler.getLooper() == Looper.myLooper();
        if (here) {
            if (realm.isClosed()) {
                return;
            }
            refresh();
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (realm.isClosed()) {
                        return;
                    }
                    if (!here) {
                        refresh();
                    }
                    notifyListeners();
                }
            });
        }
    }
}
