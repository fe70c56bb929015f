/*
 * Realm change listener that passes the first ChatRoom of the watched results to
 * ChatFragment.applyRoom. Errors are logged rather than thrown into Realm's notification,
 * including an empty result where first() throws.
 */
package app.chat.ui;

import android.util.Log;

import app.core.IMKit;

import io.realm.RealmChangeListener;

import app.chat.ChatRoom;

import io.realm.RealmResults;

public class MessageChangeListener implements RealmChangeListener {

    public final ChatFragment fragment;

    public MessageChangeListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChange(Object t) {
        RealmResults<ChatRoom> data = (RealmResults<ChatRoom>) t;
        IMKit.logDebug("ChatFragment", "onChange");

        try {
            fragment.applyRoom(data.first());
        } catch (Exception e) {
            Log.e("ChatFragment", "onChange", e);
        }
    }

}
