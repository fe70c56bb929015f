/*
 * Stores a user's profile as a Realm record that Gson maps from JSON by @SerializedName keys,
 * including a mute list held as a Realm list. The constructor prepares Realm proxies. The
 * interface setters and getters touch the fields directly, and the read and write helpers go
 * through those accessors.
 */
package app.chat;

import app.core.IMKit;
import io.realm.RealmModel;
import model.UserProfileRealmInterface;
import io.realm.RealmList;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements RealmModel, UserProfileRealmInterface {
    /**
     * Primary key taken from the JSON key "_id", so Realm keeps one record per user id.
     */
    @PrimaryKey
    @SerializedName("_id")
    private String userId;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("avatarUrl")
    private String avatarUrl;
    @SerializedName("description")
    private String description;
    /**
     * Kept as a String even though it holds a time in milliseconds, so callers must parse it
     * themselves.
     */
    @SerializedName("lastLoginTimeMS")
    private String lastLoginTimeMs;
    @SerializedName("publicKey")
    private String publicKey;
    /**
     * Read from the JSON key "mute" into a Realm list of StringValue elements.
     */
    @SerializedName("mute")
    private RealmList<StringValue> mutes;

    public UserProfile () {
        super();
        // a managed Realm proxy gets its object context set up here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void setLastLoginTimeMs(String lastLoginTimeMs) {
        this.lastLoginTimeMs = lastLoginTimeMs;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    @Override
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * The setter and getter use the raw RealmList type, and readMutes hands it back as
     * RealmList<StringValue> through an unchecked conversion.
     */
    @Override
    public void setMutes(RealmList mutes) {
        this.mutes = mutes;
    }
    @Override
    public RealmList getMutes() {
        return mutes;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getLastLoginTimeMs() {
        return lastLoginTimeMs;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String getDescription () {
        return description;
    }
    @Override
    public String getPublicKey() {
        return publicKey;
    }


    /**
     * Writes the profile as JSON through the shared IMKit.gson instance.
     */
    @Override
    public String toString () {
        return IMKit.gson.toJson(this);
    }

    /**
     * These helpers call the accessors rather than the fields, so a subclass that overrides the
     * accessors, such as a Realm proxy, supplies or stores the value.
     */
    public String readUserId() {
        return getUserId();
    }

    public String readAvatarUrl() {
        return getAvatarUrl();
    }

    public String readNickname() {
        return getNickname();
    }

    public void writePublicKey(String publicKey) {
        setPublicKey(publicKey);
    }

    public RealmList<StringValue> readMutes() {
        return getMutes();
    }

    public String readPublicKey() {
        return getPublicKey();
    }

    public String readDescription() {
        return getDescription();
    }
}
