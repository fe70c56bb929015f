package app.core;

import app.chat.ChatRoom;
import app.chat.Count;
import app.chat.Invitation;
import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.PagedResult;

import http.BodyParam;
import http.HttpDelete;
import http.HttpGet;
import http.HttpPost;
import http.HttpPut;
import http.PathParam;
import http.QueryParam;
import http.QueryParamMap;

import java.util.Map;

import net.CallError;

import org.json.JSONObject;

public interface RoomApi {
    /**
     * Paged with skip and limit, for example skip 20 and limit 20 for the second page.
     */
    @HttpGet("rooms/quitted")
    CallError<ApiResponse<PagedResult<ChatRoom>>> getQuittedRooms(
            @QueryParam("skip") int skip,
            @QueryParam("limit") int limit);

    @HttpGet("rooms")
    CallError<ApiResponse<PagedResult<ChatRoom>>> getRooms(
            @QueryParam("skip") int skip,
            @QueryParam("limit") int limit);

    @HttpGet("rooms/invitations")
    CallError<ApiResponse<PagedResult<Invitation>>> getInvitations();

    /**
     * Pages relative to a message id. The beforeMessage and afterMessage ids pick the direction.
     */
    @HttpGet("rooms/{room}/messages/v3")
    CallError<ApiResponse<PagedResult<MessagePacket>>> getRoomMessages(
            @PathParam("room") String roomId,
            @QueryParam("limit") int limit,
            @QueryParam("beforeMessage") String beforeMessageId,
            @QueryParam("afterMessage") String afterMessageId);

    @HttpGet("rooms/{room}")
    CallError<ApiResponse<ChatRoom>> getRoom(@PathParam("room") String roomId);

    @HttpPut("rooms/{room}")
    CallError<ApiResponse<ChatRoom>> updateRoom(@PathParam("room") String roomId, @BodyParam Map<String, Object> request);

    @HttpPut("rooms/{room}/lastRead")
    CallError<ApiResponse<Membership>> updateLastRead(@PathParam("room") String roomId, @BodyParam Map<String, Object> request);

    /**
     * Counts against the given time in ms.
     */
    @HttpGet("rooms/{room}/count")
    CallError<ApiResponse<Count>> getRoomCount(
            @PathParam("room") String roomId,
            @QueryParam("timeInMS") long timeInMS);

    @HttpPost("rooms/{room}/message")
    CallError<ApiResponse<MessagePacket>> sendMessage(
            @PathParam("room") String roomId,
            @BodyParam Map<String, Object> message);

    @HttpPost("rooms/createAndJoin")
    CallError<ApiResponse<ChatRoom>> createAndJoinRoom(
            @BodyParam Map<String, Object> request);

    /**
     * The map is sent as extra query parameters.
     */
    @HttpDelete("rooms/{room}/members/{member}")
    CallError<ApiResponse<ChatRoom>> removeMember(
            @PathParam("room") String roomId,
            @PathParam("member") String userId,
            @QueryParamMap Map<String, String> request);

    /**
     * The prefs JSON is posted as the body as it is.
     */
    @HttpPost("roomPrefs/{roomId}")
    CallError<ApiResponse<Object>> updateRoomPrefs(
            @PathParam("roomId") String roomId,
            @BodyParam JSONObject updatePrefs);
}
