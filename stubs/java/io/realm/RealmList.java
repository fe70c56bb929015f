// Stand-in for Realm's list field type (see Realm.java).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This list is a plain ArrayList and is never managed, unlike Realm's own list.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
