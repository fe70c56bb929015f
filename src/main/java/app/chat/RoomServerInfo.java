/*
 * Carries a room's pinned and refresh flags, tag list and key-to-value extras, which
 * ChatRoom.applyServerInfo copies into stored fields; there are no setters here.
 */
package app.chat;

import java.util.HashMap;
import java.util.List;

public class RoomServerInfo {
    private boolean pinned;
    private boolean refreshNeeded;
    private List<String> tags;
    private HashMap<String, String> extras;

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isRefreshNeeded() {
        return refreshNeeded;
    }
}
