/*
 * Fetches link preview metadata for a URL and stores it in the message's fields and extra JSON
 * inside a Realm transaction. TextCrawler does the fetch and calls back onPos; on success the
 * first image, title and description are copied into the message, and the message is written to
 * Realm with an insert or update. The caller hears back through UrlPreviewCallback with the
 * updated message or the error.
 */
package app.chat2;

import android.text.TextUtils;
import android.util.Log;

import app.chat.MessagePacket;
import app.core.IMKit;

import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlPreviewUtil {
    public interface UrlPreviewCallback {
        void onSuccess(MessagePacket message);
        void onError(Exception error);
    }

    /**
     * oldMessage must be non-null, since it is read for logging before the fetch starts. The
     * crawler is returned to the caller as soon as the fetch is started.
     */
    public static TextCrawler fetchUrlPreview(String url, MessagePacket oldMessage, UrlPreviewCallback callback){
        IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview " + url);
        IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview title " + oldMessage.getTitle());
        IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview description " + oldMessage.getDescription());

        TextCrawler textCrawler = new TextCrawler();
        textCrawler.makePreview(new LinkPreviewCallback() {
            @Override
            public void onPre() {

            }

            @Override
            public void onPos(SourceContent openGraphResponse, boolean error) {
                IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview onPos " + openGraphResponse + ", isNull="+error);
                // A missing response, an error flag or a failed crawl all end in onError with a
                // RuntimeException naming the URL; the message is left unchanged.
                if(openGraphResponse == null || error || !openGraphResponse.isSuccess()){
                    if (callback != null) callback.onError(new RuntimeException("URL Preview Error url = " + url));
                } else {
                    IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview complete " + url);
                    IMKit.logDebug("UrlPreviewUtil", "Thread=" + Thread.currentThread());
                    // onSuccess is called only after the commit succeeds, so a failure inside the
                    // try reaches the caller once, through onError.
                    boolean launched = false;
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray data = new JSONArray();
                        // The transaction opens before the message is changed, so if anything
                        // fails, cancelTransaction undoes the Realm changes.
                        IMKit.getInstance().getRealm().beginTransaction();
                        JSONObject metaJson = new JSONObject();
                        oldMessage.setMessageType("text");
                        // Only the first image is used; it becomes both the thumbnail and the
                        // "images" entry.
                        if (openGraphResponse.getImages() != null && openGraphResponse.getImages().size() > 0) {
                            oldMessage.setThumbnailUrl(openGraphResponse.getImages().get(0));
                            metaJson.put("images", openGraphResponse.getImages().get(0));
                        }
                        String title = openGraphResponse.getTitle();
                        // Empty titles and descriptions are stored as "N/A", so the preview always
                        // has text to show.
                        if (TextUtils.isEmpty(title)){
                            title = "N/A";
                        }
                        oldMessage.setTitle(title);
                        metaJson.put("title", title);

                        String desc = openGraphResponse.getDescription();
                        if (TextUtils.isEmpty(desc)){
                            desc = "N/A";
                        }
                        oldMessage.setDescription(desc);
                        metaJson.put("description", desc);

                        data.put(metaJson);
                        json.put("data", data);
                        // The stored JSON has the form
                        // {"data":[{"images":...,"title":...,"description":...}]}, with "images"
                        // present only when an image was found.
                        oldMessage.setExtraJson(json);
                        // Inserts the message, or updates the stored one that has the same primary
                        // key.
                        IMKit.getInstance().getRealm().copyToRealmOrUpdate(oldMessage);
                        IMKit.getInstance().getRealm().commitTransaction();
                        launched = true;
                    } catch (Exception ex) {
                        Log.e("UrlPreviewUtil", "handle url preview response", ex);
                        try {
                            IMKit.getInstance().getRealm().cancelTransaction();
                        } catch (Exception err) {
                            Log.e("UrlPreviewUtil", "cancel transaction", err);
                        }
                        if(callback != null) callback.onError(ex);
                    }
                    if (launched && callback != null) callback.onSuccess(oldMessage);
                }
            }
        },
        url);
        return textCrawler;
    }
}
