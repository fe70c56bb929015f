/*
 * Listener told the room id, the typing user's profile and a type string.
 */
package app.core;

import app.chat.UserProfile;

public interface TypingCallback {
    void onTyping(String roomID,UserProfile user, String type);
}
