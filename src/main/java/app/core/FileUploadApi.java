/*
 * Retrofit multipart upload that POSTs an extra part and a file part to files/{bucket}, with the
 * bucket filling the path, and reads back the stored Attachment inside ApiResponse.
 */
package app.core;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import app.chat.Attachment;

public interface FileUploadApi {

    @Multipart
    @POST("files/{bucket}")
    Call<ApiResponse<Attachment>> uploadFile(@Path("bucket") String bucket,
                                                         @Part("extra") RequestBody extra,
                                                         @Part MultipartBody.Part file);
}
