/* Stand-in for Realm Java's io.realm.RealmQuery: conditions (field names may be dotted link paths like "book.bookId") over a store's objects of one class. */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new Condition(fieldName, value, null, null));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        conditions.add(new Condition(fieldName, value, null, null));
        return this;
    }

    /** Both ends included. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Non-null dates are required for between()");
        }
        conditions.add(new Condition(fieldName, null, from, to));
        return this;
    }

    /** Sum of a numeric field over the matching objects, as a Double (0 when none). */
    public Number sum(String fieldName) {
        // total is a double even for integer fields, so the result is always a Double here, where
        // Realm returns a Long for integer fields.
        double total = 0;
        for (E object : run(null, null)) {
            Object value = RealmStore.valueAt(object, fieldName.split("\\."));
            if (value != null) {
                total += ((Number) value).doubleValue();
            }
        }
        return total;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null, false);
    }

    /** The first match in store order, or null. */
    public E findFirst() {
        List<E> rows = run(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Starts empty; the rows are loaded on this thread's Looper, then the change listeners are called. */
    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, this, fieldName, sortOrder, true);
    }

    List<E> run(final String sortField, Sort sort) {
        final List<E> rows = new ArrayList<>();
        synchronized (RealmStore.LOCK) {
            realm.checkOpen();
            RealmStore.Schema schema = RealmStore.schema(clazz);
            for (RealmObject object : realm.store.table(clazz).values()) {
                if (matches(object)) {
                    for (java.lang.reflect.Field field : schema.ignored) {
                        RealmStore.resetField(object, field);
                    }
                    rows.add(clazz.cast(object));
                }
            }
        }
        if (sortField != null) {
            final String[] path = sortField.split("\\.");
            Comparator<E> order = new Comparator<E>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                public int compare(E a, E b) {
                    Comparable x = (Comparable) RealmStore.valueAt(a, path);
                    Comparable y = (Comparable) RealmStore.valueAt(b, path);
                    if (x == null || y == null) {
                        return x == y ? 0 : x == null ? -1 : 1;
                    }
                    return x.compareTo(y);
                }
            };
            Collections.sort(rows, sort == Sort.DESCENDING ? Collections.reverseOrder(order) : order);
        }
        return rows;
    }

    private boolean matches(RealmObject object) {
        for (Condition condition : conditions) {
            Object value = RealmStore.valueAt(object, condition.path);
            if (condition.from != null) {
                if (!(value instanceof Date) || ((Date) value).before(condition.from) || ((Date) value).after(condition.to)) {
                    return false;
                }
            } else if (value == null ? condition.value != null : !value.equals(condition.value)) {
                return false;
            }
        }
        return true;
    }

    private static class Condition {
        final String[] path;
        final Object value;
        final Date from;
        final Date to;

        Condition(String fieldName, Object value, Date from, Date to) {
            this.path = fieldName.split("\\.");
            this.value = value;
            this.from = from;
            this.to = to;
        }
    }
}
