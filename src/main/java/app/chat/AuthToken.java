/*
 * Gson target holding the single token string from the JSON key "token". toString writes it back
 * out through IMKit.gson.
 */
package app.chat;

import app.core.IMKit;
import com.google.gson.annotations.SerializedName;

public class AuthToken {
    @SerializedName("token")
    private String token;

    public AuthToken() {
    }

    public String getToken () {
        return token;
    }

    @Override
    public String toString () {
        return IMKit.gson.toJson(this);
    }
}
