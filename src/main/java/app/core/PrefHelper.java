/*
 * Keeps per-room settings (an integer priority and a hidden flag) and a saved x/y point in
 * separate private SharedPreferences files. It also builds the in-memory folder list from key/data
 * JSON entries. parseFolders replaces the static folders list and then notifies the listener held
 * through a SoftReference. A listener with no other strong reference can be collected and miss
 * updates. Folder state is static and shared process-wide, and callers read it through getFolders.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import app.chat.TokenStore;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PrefHelper {
    /**
     * Receives the newly built list each time parseFolders finishes.
     */
    public interface FolderListener {
        void onFoldersChanged(List<TokenStore> folders);
    }

    /**
     * parseFolders replaces this list rather than changing it, so a caller holding an old list
     * does not see new folders.
     */
    public static List<TokenStore> folders = new ArrayList<>();
    /**
     * This starts empty, so nothing is notified until setFolderListener runs. Setting a new
     * listener drops the old one.
     */
    public static SoftReference<FolderListener> folderListener = new SoftReference<>(null);

    public static List<TokenStore> getFolders() {
        return folders;
    }

    public static void setFolderListener(FolderListener listener) {
        folderListener = new SoftReference<>(listener);
    }

    /**
     * Rooms that were never set get priority 0. Writes use apply, which commits to disk
     * asynchronously.
     */
    public static int getRoomPriority(Context context, String roomId) {
        return context.getSharedPreferences("com.garrivex.sdk.preferences.room_priority",
                Context.MODE_PRIVATE).getInt(roomId, 0);
    }

    public static void setRoomPriority(Context context, String roomId, int priority) {
        context.getSharedPreferences("com.garrivex.sdk.preferences.room_priority",
                Context.MODE_PRIVATE)
                .edit().putInt(roomId, priority).apply();
    }

    /**
     * Rooms that were never set read as not hidden.
     */
    public static boolean isRoomHidden(Context context, String roomId) {
        return context.getSharedPreferences("com.garrivex.sdk.preferences.room_hidden",
                Context.MODE_PRIVATE).getBoolean(roomId, false);
    }

    public static void setRoomHidden(Context context, String roomId, boolean hidden) {
        context.getSharedPreferences("com.garrivex.sdk.preferences.room_hidden",
                Context.MODE_PRIVATE)
                .edit().putBoolean(roomId, hidden).apply();
    }

    /**
     * x and y are saved as two separate edits in their own preferences file; position must be
     * non-null.
     */
    public static void setCreateFolderPosition(Context context, Point position) {
        SharedPreferences preferences;
        preferences = context.getSharedPreferences("com.garrivex.sdk.preferences.create_folder_position",
                Context.MODE_PRIVATE);
        preferences.edit().putInt("x", position.x)
                .apply();
        preferences.edit().putInt("y", position.y)
                .apply();
    }

    /**
     * Returns (-1, -1) when no position has been saved.
     */
    public static Point getCreateFolderPosition(Context context) {
        return new Point(
                context.getSharedPreferences("com.garrivex.sdk.preferences.create_folder_position",
                        Context.MODE_PRIVATE).getInt("x", -1),
                context.getSharedPreferences("com.garrivex.sdk.preferences.create_folder_position",
                        Context.MODE_PRIVATE).getInt("y", -1)
        );
    }

    /**
     * Entries keyed "folder_..." hold a folder's room entries in data.children, each with an id
     * and a type. The "folders-meta" entry's data array lists folders by key and name. Only
     * folders named in the meta entry reach the result, in meta order. Both kinds share tokensMap,
     * so the two can arrive in either order.
     */
    public static void parseFolders(List<JsonObject> list) {
        Map<String, TokenStore> tokensMap = new HashMap<>();
        List<TokenStore> foldersList = new ArrayList<>();
        for(JsonObject value : list) {
            try {
                // A missing or malformed field throws. That one entry is skipped and the rest are
                // still parsed. A new store that fails partway through its children is not put
                // into the map.
                String key = value.get("key").getAsString();
                if(key.startsWith("folder_")) {
                    // Repeated entries with the same folder_ key add their room entries to the
                    // same store.
                    TokenStore tokenStore = tokensMap.get(key);
                    if(tokenStore == null) {
                        tokenStore = new TokenStore();
                        tokenStore.setLabel(key);
                    }

                    JsonElement dataEl = value.get("data");
                    if(dataEl != null) {
                        JsonArray options = dataEl.getAsJsonObject()
                                .get("children").getAsJsonArray();
                        for(int i = 0; i < options.size(); i++) {
                            JsonObject roomRef = options.get(i).getAsJsonObject();
                            String id = roomRef.get("id").getAsString();
                            String type = roomRef.get("type").getAsString();
                            tokenStore.addToken(new TokenStore.Entry(id, type));
                        }
                    }

                    tokensMap.put(key, tokenStore);
                }

                // The meta key is matched ignoring case, while the folder_ prefix is matched
                // case-sensitively.
                if(key.equalsIgnoreCase("folders-meta")) {
                    JsonElement dataEl = value.get("data");
                    if(dataEl != null) {
                        JsonArray options = dataEl.getAsJsonArray();
                        for (int i = 0; i < options.size(); i++) {
                            JsonObject folderObj = options.get(i).getAsJsonObject();
                            String folderKey = folderObj.get("key").getAsString();
                            String folderName = folderObj.get("name").getAsString();
                            // A folder_ entry later in the list fills the store made here.
                            TokenStore foundToken = tokensMap.get(folderKey);
                            if(foundToken == null) {
                                foundToken = new TokenStore();
                                foundToken.setLabel(folderKey);
                                tokensMap.put(folderKey, foundToken);
                            }
                            // The summary holds the display name. A key listed twice in meta
                            // appears twice in the list.
                            foundToken.setSummary(folderName);
                            foldersList.add(foundToken);
                        }
                    }
                }
            } catch (Exception e) {
                IMKit.logDebug("PrefHelper", e.toString());
            }
        }

        // folder_ entries with no meta listing are dropped. An input with no meta entry yields an
        // empty list, and the listener is still notified.
        folders = foldersList;
        FolderListener callback = folderListener.get();
        if(callback != null) {
            callback.onFoldersChanged(folders);
        }
    }
}
