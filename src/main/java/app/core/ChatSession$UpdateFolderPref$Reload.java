package app.core;

/**
 * Reloads folder preferences once the update succeeds, passing on the original callback.
 */
public class ChatSession$UpdateFolderPref$Reload extends RestCallback<Object> {
    public final ChatSession$UpdateFolderPref outer;

    public ChatSession$UpdateFolderPref$Reload(ChatSession$UpdateFolderPref outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object foldersResult) {
        outer.session.loadFolderPreferences(outer.callback);
    }
}
