/*
 * Wipes every entry in the private imkit-room-search preferences file, committing synchronously
 * before returning.
 */
package app.core;

import android.content.Context;

public class RoomSearchCache {

    public static void clear() {
        IMKit.getInstance().getContext()
                .getSharedPreferences("imkit-room-search", Context.MODE_PRIVATE)
                .edit().clear().commit();
    }
}
