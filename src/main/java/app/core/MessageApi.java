/*
 * Retrofit endpoint that fetches recent messages as a paged result, capped by the limit query
 * parameter.
 */
package app.core;

import app.chat.MessagePacket;
import app.chat.PagedResult;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MessageApi {

    @GET("messages/recent")
    Call<ApiResponse<PagedResult<MessagePacket>>> getRecentMessages(@Query("limit") int limit);

}
