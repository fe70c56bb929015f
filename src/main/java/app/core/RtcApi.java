package app.core;

import app.chat.CallInfo;

import http.BodyParam;
import http.HttpGet;
import http.HttpPost;
import http.HttpPut;
import http.PathParam;

import java.util.Map;

import net.CallError;

import org.json.JSONObject;

/**
 * Each call addresses one session by its id in the path. The state calls send no body.
 */
public interface RtcApi {
    @HttpPut("rtc/session/{id}/heartbeat")
    CallError<ApiResponse<CallInfo>> sendHeartbeat(@PathParam("id") String sessionId);

    @HttpPut("rtc/session/{id}/end")
    CallError<ApiResponse<CallInfo>> endSession(@PathParam("id") String sessionId);

    @HttpPut("rtc/session/{id}/connected")
    CallError<ApiResponse<CallInfo>> connectSession(@PathParam("id") String sessionId);

    @HttpPut("rtc/session/{id}/disconnected")
    CallError<ApiResponse<CallInfo>> disconnectSession(@PathParam("id") String sessionId);

    @HttpPost("rtc/session")
    CallError<ApiResponse<CallInfo>> createSession(@BodyParam Map<String, Object> callInfo);

    @HttpGet("rtc/session/{id}")
    CallError<ApiResponse<CallInfo>> getSession(@PathParam("id") String sessionId);

    /**
     * The response body comes back as raw JSON, not a typed model.
     */
    @HttpGet("rtc/iceServers")
    CallError<ApiResponse<JSONObject>> getIceServers();
}
