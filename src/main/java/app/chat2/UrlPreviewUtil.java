package app.chat2;

import android.text.TextUtils;
import android.util.Log;

import app.chat.MessagePacket;
import app.core.IMKit;

import he.a_2;
import he.d_2;
import he.e_2;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlPreviewUtil {
    public interface UrlPreviewCallback {
        void onSuccess(MessagePacket message);
        void onError(Exception error);
    }

    public static e_2 fetchUrlPreview(String url, MessagePacket oldMessage, UrlPreviewCallback callback){
        IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview " + url);
        IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview title " + oldMessage.getTitle());
        IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview description " + oldMessage.getDescription());

        e_2 mainWebViewHolder;

        mainWebViewHolder = new e_2();
        mainWebViewHolder.k(new a_2() {
            @Override
            public void a() {

            }

            @Override
            public void b(d_2 openGraphResponse, boolean error) {
                IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview onPos " + openGraphResponse + ", isNull="+error);
                if(openGraphResponse == null || error || !openGraphResponse.f()){
                    if (callback != null) callback.onError(new RuntimeException("URL Preview Error url = " + url));
                } else {
                    IMKit.logDebug("UrlPreviewUtil", "fetchUrlPreview complete " + url);
                    IMKit.logDebug("UrlPreviewUtil", "Thread=" + Thread.currentThread());
                    boolean launched = false;
                    try {
                        JSONObject json = new JSONObject();
                        JSONArray data = new JSONArray();
                        IMKit.getInstance().getRealm().a();
                        JSONObject metaJson = new JSONObject();
                        oldMessage.setMessageType("text");
                        if (openGraphResponse.d() != null && openGraphResponse.d().size() > 0) {
                            oldMessage.setThumbnailUrl(openGraphResponse.d().get(0));
                            metaJson.put("images", openGraphResponse.d().get(0));
                        }
                        String title = openGraphResponse.e();
                        if (TextUtils.isEmpty(title)){
                            title = "N/A";
                        }
                        oldMessage.setTitle(title);
                        metaJson.put("title", title);

                        String desc = openGraphResponse.a();
                        if (TextUtils.isEmpty(desc)){
                            desc = "N/A";
                        }
                        oldMessage.setDescription(desc);
                        metaJson.put("description", desc);

                        data.put(metaJson);
                        json.put("data", data);
                        oldMessage.setExtraJson(json);
                        IMKit.getInstance().getRealm().l0(oldMessage);
                        IMKit.getInstance().getRealm().m();
                        launched = true;
                    } catch (Exception ex) {
                        Log.e("UrlPreviewUtil", "handle url preview response", ex);
                        if(callback != null) callback.onError(ex);
                        else {
                            try {
                                IMKit.getInstance().getRealm().b();
                            } catch (Exception err) {
                                Log.e("UrlPreviewUtil", "cancel transaction", err);
                            }
                        }
                    }
                    if (launched && callback != null) callback.onSuccess(oldMessage);
                }
            }
        },
        url);
        return mainWebViewHolder;
    }
}
