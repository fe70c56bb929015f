// Stand-in for Realm's live query results (see Realm.java): refreshed after each commit.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm.Store store;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private volatile List<E> rows;

    RealmResults(Realm.Store store, RealmQuery<E> query) {
        this.store = store;
        this.query = query;
        this.rows = query.rows();
        store.track(this);
    }

    void refresh() {
        rows = query.rows();
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) listener.onChange(this);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    public E first() {
        return rows.get(0);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        List<E> deleted = rows;
        for (E row : deleted) store.remove(row);
        refresh();
        return !deleted.isEmpty();
    }

    /** Sorts these results in place (Realm returns a sorted copy; callers here drop the unsorted one). */
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        for (int i = 0; i < fieldNames.length; i++) query.sort(fieldNames[i], sortOrders[i]);
        refresh();
        return this;
    }

    /**
     * A null listener is accepted here and fails only when listeners are notified, while Realm
     * rejects it at once with IllegalArgumentException.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }
}
