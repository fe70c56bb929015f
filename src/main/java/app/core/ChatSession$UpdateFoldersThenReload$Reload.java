package app.core;

/**
 * Second step: once the preference update succeeds, reloads folders and hands on the original
 * callback.
 */
public class ChatSession$UpdateFoldersThenReload$Reload extends RestCallback<Object> {
    public final ChatSession$UpdateFoldersThenReload outer;

    public ChatSession$UpdateFoldersThenReload$Reload(ChatSession$UpdateFoldersThenReload outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object foldersResult) {
        outer.session.loadFolderPreferences(outer.callback);
    }
}
