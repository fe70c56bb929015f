/*
 * Retrofit declarations of the room endpoints. Each returns a Call whose body is wrapped in
 * ApiResponse, and paths resolve against the base URL set on the Retrofit instance. Room lists
 * page by skip and limit, while messages page by message id.
 */
package app.core;

import app.chat.ChatRoom;
import app.chat.Count;
import app.chat.Invitation;
import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.PagedResult;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import java.util.Map;

import retrofit2.Call;

import org.json.JSONObject;

public interface RoomApi {
    /**
     * skip is the number of rooms to pass over and limit is the page size, the same as in
     * getRooms.
     */
    @GET("rooms/quitted")
    Call<ApiResponse<PagedResult<ChatRoom>>> getQuittedRooms(
            @Query("skip") int skip,
            @Query("limit") int limit);

    @GET("rooms")
    Call<ApiResponse<PagedResult<ChatRoom>>> getRooms(
            @Query("skip") int skip,
            @Query("limit") int limit);

    @GET("rooms/invitations")
    Call<ApiResponse<PagedResult<Invitation>>> getInvitations();

    @GET("rooms/{room}/messages/v3")
    Call<ApiResponse<PagedResult<MessagePacket>>> getRoomMessages(
            @Path("room") String roomId,
            @Query("limit") int limit,
            @Query("beforeMessage") String beforeMessageId,
            @Query("afterMessage") String afterMessageId);

    @GET("rooms/{room}")
    Call<ApiResponse<ChatRoom>> getRoom(@Path("room") String roomId);

    @PUT("rooms/{room}")
    Call<ApiResponse<ChatRoom>> updateRoom(@Path("room") String roomId, @Body Map<String, Object> request);

    @PUT("rooms/{room}/lastRead")
    Call<ApiResponse<Membership>> updateLastRead(@Path("room") String roomId, @Body Map<String, Object> request);

    /**
     * timeInMS is a time in milliseconds sent as a query parameter.
     */
    @GET("rooms/{room}/count")
    Call<ApiResponse<Count>> getRoomCount(
            @Path("room") String roomId,
            @Query("timeInMS") long timeInMS);

    @POST("rooms/{room}/message")
    Call<ApiResponse<MessagePacket>> sendMessage(
            @Path("room") String roomId,
            @Body Map<String, Object> message);

    @POST("rooms/createAndJoin")
    Call<ApiResponse<ChatRoom>> createAndJoinRoom(
            @Body Map<String, Object> request);

    /**
     * Each map entry is added as its own query parameter on the DELETE request.
     */
    @DELETE("rooms/{room}/members/{member}")
    Call<ApiResponse<ChatRoom>> removeMember(
            @Path("room") String roomId,
            @Path("member") String userId,
            @QueryMap Map<String, String> request);

    /**
     * The path variable is named roomId here, not room as in the other paths.
     */
    @POST("roomPrefs/{roomId}")
    Call<ApiResponse<Object>> updateRoomPrefs(
            @Path("roomId") String roomId,
            @Body JSONObject updatePrefs);
}
