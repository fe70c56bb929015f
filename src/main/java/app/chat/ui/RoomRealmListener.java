/*
 * Realm change listener that refreshes RoomInfoFragment through showRoom with the first room of
 * the query. Any exception, such as first() on an empty result, is logged without its stack trace.
 */
package app.chat.ui;

import android.util.Log;

import io.realm.RealmChangeListener;

import app.chat.ChatRoom;

import io.realm.RealmResults;

public class RoomRealmListener implements RealmChangeListener {

    public final RoomInfoFragment fragment;

    public RoomRealmListener(RoomInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChange(Object t) {
        RealmResults<ChatRoom> data = (RealmResults<ChatRoom>) t;
        try {
            fragment.showRoom(data.first());
        } catch (Exception e) {
            Log.e("RoomInfoFragment", "e");
        }
    }

}
