/*
 * Parses an invitation that links a sender room, a target profile and a creation time, with JSON
 * keys matching the field names. fromJson logs any parse failure and returns null instead of
 * throwing, so callers must check the result.
 */
package app.chat;

import android.util.Log;
import app.core.IMKit;

import com.google.gson.Gson;

public class Invitation {
    private static final String LOG_TAG = "Invitation";

    private ChatRoom sender;
    private UserProfile target;
    private Long createdAt;


    public static Invitation fromJson (String jsonString) {
        Invitation response = null;
        Gson converter = IMKit.gson;

        try {
            response = converter.fromJson(jsonString, Invitation.class);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "fromJSON " + ex.getMessage());
        }

        return response;
    }

    public Invitation () {
    }

    public Long getCreatedAt () {
        return createdAt;
    }

    public UserProfile getTarget () {
        return target;
    }

    public ChatRoom getSender () {
        return sender;
    }
}
