/*
 * Retrofit call that posts a map to auths/sign/v2 and reads back an AuthToken wrapped in
 * ApiResponse.
 */
package app.core;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import app.chat.AuthToken;

public interface AuthApi {

    @POST("auths/sign/v2")
    Call<ApiResponse<AuthToken>> signAuth(@Body Map<String, Object> data);
}
