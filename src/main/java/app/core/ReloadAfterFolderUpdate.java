/*
 * Chains a folder reload onto a folder-update request, using the session and callback held by the
 * outer FolderUpdateCallback.
 */
package app.core;

/**
 * Reloads folder preferences once the update succeeds, passing on the original callback.
 */
public class ReloadAfterFolderUpdate extends RestCallback<Object> {
    public final FolderUpdateCallback outer;

    public ReloadAfterFolderUpdate(FolderUpdateCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object foldersResult) {
        // The update result is dropped and the outer callback goes to the reload.
        outer.session.loadFolderPreferences(outer.callback);
    }
}
