/*
 * Records a client's membership data (role, badge, last-read marker and a local note) as a Realm
 * object that Gson maps from JSON. getLastReadTimeMs turns the leading hex digits of the last-read
 * marker into a time in milliseconds. The assign and read helpers go through the setters and
 * getters.
 */
package app.chat;

import android.text.TextUtils;
import model.MembershipRealmInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Membership extends RealmObject
        implements MembershipRealmInterface {

    @SerializedName("client")
    private String client;

    @SerializedName("lastRead")
    private String lastRead;

    /**
     * Boxed, so an absent badge stays null, and hasBadge can tell that apart from a badge of 0.
     */
    @SerializedName("badge")
    private Integer badge;

    @SerializedName("role")
    private String role;
    private String note;

    public Membership () {
        super();
        // a managed Realm proxy gets its object context set up here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public void setLastRead (String lastRead) {
        this.lastRead = lastRead;
    }

    @Override
    public void setClient (String client) {
        this.client = client;
    }

    @Override
    public void setRole (String role) {
        this.role = role;
    }

    @Override
    public void setBadge (Integer badge) {
        this.badge = badge;
    }


    @Override
    public void setNote (String note) {
        this.note = note;
    }

    /**
     * client of membership.
     */
    @Override
    public String getClient () {
        return client;
    }

    @Override
    public String getRole () {
        return role;
    }

    @Override
    public String getLastRead () {
        return lastRead;
    }

    @Override
    public String getNote () {
        return note;
    }

    @Override
    public Integer getBadge () {
        return badge;
    }

    /**
     * Seconds from the first 8 hex digits of lastRead, in milliseconds; 0 if not readable.
     */
    public long getLastReadTimeMs () {
        long timeInMs = 0;

        if (!TextUtils.isEmpty(getLastRead())) {
            // For example, "5f5e1000…" parses as hex 1600000000 seconds, giving 1600000000000 ms.
            // A shorter string leaves 0, and so do non-hex digits, after the stack trace is
            // printed.
            if (getLastRead().length() >= 8) {
                try {
                    timeInMs = Long.parseLong(getLastRead().substring(0, 8), 16);
                    timeInMs = timeInMs * 1000L;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return timeInMs;
    }

    public boolean hasBadge () {
        return null != getBadge();
    }

    /**
     * These helpers call the setters and getters rather than the fields, so a subclass that
     * overrides them, such as a Realm proxy, handles the value.
     */
    public void assignClient (String client) {
        setClient(client);
    }

    public void assignLastRead (String lastRead) {
        setLastRead(lastRead);
    }

    public void assignNote (String note) {
        setNote(note);
    }

    public String readClient() {
        return getClient();
    }

    public String readLastRead() {
        return getLastRead();
    }

    @Override
    public String toString () {
        // Uses a new default Gson, not IMKit.gson, so settings or adapters on the shared instance
        // do not apply here.
        return new Gson().toJson(this);
    }
}
