/*
 * Retrofit call that POSTs a map body to applog, with the client key in a header, and ignores the
 * response body.
 */
package app.core;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AppLogApi {
    @POST("applog")
    Call<Void> postAppLog(@Header("IM-CLIENT-KEY") String clientKey, @Body Map<String, Object> body);
}
