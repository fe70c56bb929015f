/*
 * Declares the value and colour string accessors of a MemberColor kept in Realm.
 */
package dh;

/**
 * Accessors of the fields that MemberColor keeps in the Realm store.
 */
public interface MemberColorRealmInterface {
    void setValue(String value);
    String getValue();
    String getColor();
    void setColor(String color);
}
