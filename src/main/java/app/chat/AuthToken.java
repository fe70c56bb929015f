package app.chat;

import core.ChatSession;
import ld.c_2;

/**
 * Holds a single token string, which stays null until it is filled in.
 */
public class AuthToken {
    @c_2("token")
    private String token;

    public AuthToken() {
    }

    public String getToken () {
        return token;
    }

    @Override
    public String toString () {
        return ChatSession.GSON.r(this);
    }
}
