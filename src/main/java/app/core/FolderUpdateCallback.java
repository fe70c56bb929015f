/*
 * Second step of a folder update: once the folder metadata request succeeds, it sends the held
 * children body as the preference of the folder keyed by the token's label, then hands itself to
 * ReloadAfterFolderUpdate. Only onSuccess is overridden, so a failed first request goes no
 * further.
 */
package app.core;

import app.chat.TokenStore;

import org.json.JSONObject;

/**
 * After the prior request succeeds, saves prefs under the token's label as the folder key, then
 * reloads folder preferences.
 */
public class FolderUpdateCallback extends RestCallback<Object> {
    public final IMKit session;
    public final ChatApi chatApi;
    public final TokenStore token;
    public final JSONObject prefs;
    public final RestCallback callback;

    public FolderUpdateCallback(IMKit session, ChatApi chatApi, TokenStore token,
                                        JSONObject prefs, RestCallback callback) {
        this.session = session;
        this.chatApi = chatApi;
        this.token = token;
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object feedsResult) {
        // The label is the folder key here, the same value updateRoomFolder sent as that folder's
        // "key" in the metadata list.
        final String key = token.getLabel();
        chatApi.updateFolderPref(key, prefs)
            .enqueue(new ReloadAfterFolderUpdate(this));
    }
}
