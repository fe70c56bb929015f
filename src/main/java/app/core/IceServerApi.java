/*
 * Declares the Retrofit endpoints for call sessions: create one from a field map, read it, mark it
 * connected, disconnected or ended, send heartbeats, and fetch the ICE server settings. Retrofit
 * builds the implementation, and each method returns an unstarted Call that must be executed or
 * enqueued. Every session call answers with a CallInfo wrapped in ApiResponse.
 */
package app.core;

import app.chat.CallInfo;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.Map;

import retrofit2.Call;

import org.json.JSONObject;

/**
 * Each call addresses one session by its id in the path. The state calls send no body.
 */
public interface IceServerApi {
    @PUT("rtc/session/{id}/heartbeat")
    Call<ApiResponse<CallInfo>> sendHeartbeat(@Path("id") String sessionId);

    @PUT("rtc/session/{id}/end")
    Call<ApiResponse<CallInfo>> endSession(@Path("id") String sessionId);

    @PUT("rtc/session/{id}/connected")
    Call<ApiResponse<CallInfo>> connectSession(@Path("id") String sessionId);

    @PUT("rtc/session/{id}/disconnected")
    Call<ApiResponse<CallInfo>> disconnectSession(@Path("id") String sessionId);

    /**
     * The map's keys and values become the request body through the Retrofit instance's converter.
     */
    @POST("rtc/session")
    Call<ApiResponse<CallInfo>> createSession(@Body Map<String, Object> callInfo);

    @GET("rtc/session/{id}")
    Call<ApiResponse<CallInfo>> getSession(@Path("id") String sessionId);

    /**
     * The response body comes back as raw JSON, not a typed model.
     */
    @GET("rtc/iceServers")
    Call<ApiResponse<JSONObject>> getIceServers();
}
