/*
 * Declares the Retrofit endpoints for the signed-in user: profile, badge, preferences, room muting
 * and push subscription. Every method returns a Call whose body is an ApiResponse envelope, so
 * callers enqueue it with a RestCallback, which unwraps the code and data.
 */
package app.core;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.Badge;
import app.chat.UserProfile;

import com.google.gson.JsonObject;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ChatApi {

    @GET("me/badge")
    Call<ApiResponse<Badge>> getBadge();

    @GET("me")
    Call<ApiResponse<UserProfile>> getMe();

    @GET("me/pref")
    Call<ApiResponse<List<JsonObject>>> getPrefs();

    @POST("me")
    Call<ApiResponse<UserProfile>> updateMe(@Body Map<String, Object> props);
    @POST("me/pref/folders-meta")
    Call<ApiResponse<Object>> updateFolderMeta(@Body JSONArray folders);
    @POST("me/pref/{folderKey}")
    Call<ApiResponse<Object>> updateFolderPref(@Path("folderKey") String folderKey, @Body JSONObject props);
    /**
     * Muting and unmuting share one path and differ only by HTTP method. The room id fills {room},
     * and both return the updated profile.
     */
    @POST("me/mute/{room}")
    Call<ApiResponse<UserProfile>> muteRoom(@Path("room") String roomId);

    @DELETE("me/mute/{room}")
    Call<ApiResponse<UserProfile>> unmuteRoom(@Path("room") String roomId);

    @POST("me/subscribe")
    Call<ApiResponse<Object>> subscribe(@Body Map<String, Object> props);

    @POST("me/unsubscribe")
    Call<ApiResponse<Object>> unsubscribe(@Body Map<String, Object> props);

}
