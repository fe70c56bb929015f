package app.chat.ui;

import data.RealmListener;

import io.realm.RealmResults;

/**
 * Passes every changed message result set to updateMemberProperties without filtering.
 */
public class NewMessageListener implements RealmListener {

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
