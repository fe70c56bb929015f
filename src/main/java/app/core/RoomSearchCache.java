package app.core;

import android.content.Context;

public class RoomSearchCache {

    public static void clear2() {
        IMKit.getInstance().getContext()
                .getSharedPreferences("imkit-room-search", Context.MODE_PRIVATE)
                .edit().clear().commit();
    }
}
