/*
 * Getter and setter pairs for a member's stored fields. In MessageAdapterTest, `lastRead` holds a
 * hex number followed by sixteen zeros.
 */
package model;

/**
 * Accessors of the fields that Membership keeps in the Realm store.
 */
public interface MembershipRealmInterface {
    void setLastRead(String lastRead);
    void setClient(String client);
    void setRole(String role);
    void setBadge(Integer badge);
    void setNote(String note);
    String getClient();
    String getRole();
    String getLastRead();
    String getNote();
    Integer getBadge();
}
