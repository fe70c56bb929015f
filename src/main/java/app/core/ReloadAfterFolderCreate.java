/*
 * Chains a folder reload onto a folder-create request, using the session and callback held by the
 * outer FolderCreateCallback.
 */
package app.core;

/**
 * Once the preference update succeeds, reloads folders and hands on the original
 * callback.
 */
public class ReloadAfterFolderCreate extends RestCallback<Object> {
    public final FolderCreateCallback outer;

    public ReloadAfterFolderCreate(FolderCreateCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object foldersResult) {
        // The request's result is dropped and the outer callback goes to the reload instead.
        outer.session.loadFolderPreferences(outer.callback);
    }
}
