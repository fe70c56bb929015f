// Stand-in for Realm's model base class (see Realm.java): an object is managed while the store holds it.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /**
     * Managed here means the store holds the object, whereas Realm checks whether it is a
     * generated proxy.
     */
    public static boolean isManaged(RealmModel object) {
        return Realm.storeOf(object) != null;
    }

    public static boolean isValid(RealmModel object) {
        return !Realm.isDeleted(object);
    }

    public static Realm getRealm(RealmModel object) {
        Realm.Store store = Realm.storeOf(object);
        if (store == null) throw new IllegalStateException("The object is not managed by a Realm");
        return Realm.of(store);
    }
}
