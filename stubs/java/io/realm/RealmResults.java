/*
 * Stand-in for Realm (io.realm), which cannot run on the JVM here: only the members the app calls,
 * written from its callers.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** Live results: the query runs again whenever the realm has changed since it last ran. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sort;
    private List<E> rows;
    private int modCount = -1;

    RealmResults(Realm realm, RealmQuery<E> query, String sortField, Sort sort) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sort = sort;
    }

    /**
     * No thread check, unlike Realm, which throws when read from another thread.
     */
    private List<E> rows() {
        if (rows == null || modCount != realm.getModCount()) {
            modCount = realm.getModCount();
            rows = query.evaluate(sortField, sort);
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public boolean deleteAllFromRealm() {
        List<E> deleted = rows();
        realm.delete(deleted);
        return !deleted.isEmpty();
    }
}
