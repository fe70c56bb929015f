// Stand-in for Realm's string-matching case option (see Realm.java).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
