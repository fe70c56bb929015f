// Stand-in for the interface of Realm's generated proxies (see ../Realm.java); the in-memory store makes no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
