/*
 * Getter and setter pairs for a user's stored fields. Mutes is a raw RealmList with no element
 * type, so its contents are unchecked. The last login time is kept as a String.
 */
package model;

import io.realm.RealmList;

/**
 * Accessors of the fields that UserProfile keeps in the Realm store.
 */
public interface UserProfileRealmInterface {
    void setAvatarUrl(String avatarUrl);
    void setUserId(String userId);
    void setNickname(String nickname);
    void setLastLoginTimeMs(String lastLoginTimeMs);
    void setDescription(String description);
    void setPublicKey(String publicKey);
    void setMutes(RealmList mutes);
    RealmList getMutes();
    String getUserId();
    String getLastLoginTimeMs();
    String getAvatarUrl();
    String getNickname();
    String getDescription();
    String getPublicKey();
}
