/*
 * Chains work onto a prior request's success: it ignores that request's result, then either saves
 * folder preferences before reloading, or reloads straight away. All dependencies are fixed in
 * final fields at construction, and the reload after a save is handed to ReloadAfterFolderCreate,
 * which receives this object.
 */
package app.core;

import java.util.List;

import org.json.JSONObject;

/**
 * Runs after a prior request succeeds. It saves the folder preference only when folders is
 * non-empty, then reloads folder preferences for the original callback.
 */
public class FolderCreateCallback extends RestCallback<Object> {
    public final IMKit session;
    public final List folders;
    public final ChatApi chatApi;
    public final String key;
    public final JSONObject prefs;
    public final RestCallback callback;

    public FolderCreateCallback(IMKit session,
                                               List folders,
                                               ChatApi chatApi,
                                               String key,
                                               JSONObject prefs,
                                               RestCallback callback) {
        this.session = session;
        this.folders = folders;
        this.chatApi = chatApi;
        this.key = key;
        this.prefs = prefs;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object feedsResult) {
        // Only the list's size is read. A non-empty list saves prefs under key and then hands off
        // to ReloadAfterFolderCreate; an empty list skips the save and reloads through the session
        // for callback.
        if (folders.size() > 0) {
            chatApi.updateFolderPref(key, prefs)
                .enqueue(new ReloadAfterFolderCreate(this));
        } else {
            session.loadFolderPreferences(callback);
        }
    }
}
