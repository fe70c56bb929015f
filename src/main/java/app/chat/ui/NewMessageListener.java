/*
 * Realm change listener that passes the changed message results to
 * ChatFragment.updateMemberProperties, with no error handling of its own.
 */
package app.chat.ui;

import io.realm.RealmChangeListener;

import io.realm.RealmResults;

public class NewMessageListener implements RealmChangeListener {

    public final ChatFragment fragment;

    public NewMessageListener(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChange(Object t) {
        RealmResults messages = (RealmResults) t;
        fragment.updateMemberProperties(messages);
    }

}
