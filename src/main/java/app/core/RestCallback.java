/*
 * Unwraps ApiResponse envelopes from Retrofit and routes them to onSuccess or onFailure, and can
 * forward them to a callback chained with setNext. A reply counts as success only when the HTTP
 * call succeeds and the envelope code is 0. Every other outcome becomes an ApiException carrying a
 * code and a message with the request path appended. Success reaches just one further link,
 * because onSuccess is abstract, while the default onFailure forwards along the whole chain.
 */
package app.core;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RestCallback<T> implements Callback<ApiResponse<T>> {
    public RestCallback<T> next;

    @Override
    public void onResponse(Call<ApiResponse<T>> call, Response<ApiResponse<T>> response) {
        // The path is only appended to error messages; if it cannot be read, the placeholder text
        // stays.
        String p = "unknown path";
        try {
            if (call != null && call.request() != null) {
                p = call.request().url().encodedPath();
            }
        }
        catch (Exception ex) {
            Log.e("IMRestCallback", "get request url path error", ex);
        }

        try {
            if (response.isSuccessful()) {
                ApiResponse<T> wrapper = response.body();
                // A 2xx reply with a nonzero envelope code is still a failure: code 5 with message
                // m on /me gives ApiException(5, "m\n/me").
                if (wrapper.code != 0) {
                    Log.e("IMRestCallback", "failed " + wrapper.code + ": " + wrapper.message);
                    onFailure(call, new ApiException(wrapper.code, wrapper.message + "\n" + p));
                }
                else {
                    onSuccess(wrapper.data);
                    if (next != null) {
                        next.onSuccess(wrapper.data);
                    }
                }
            } else {
                Log.e("IMRestCallback", "response=" + response.code() + ": " + response.message());
                try {
                    String errBody = response.errorBody().string();
                    // An error body shaped as a JSON object with RC and RM fields supplies the
                    // code and message. The return keeps the generic HTTP-status failure below
                    // from firing a second time.
                    if (!TextUtils.isEmpty(errBody) && errBody.startsWith("{") && errBody.endsWith("}")) {
                        JSONObject respObject = new JSONObject(errBody);
                        int rc = respObject.getInt("RC");
                        String rm = respObject.getString("RM");
                        Log.e("IMRestCallback", "failure response " + rc + ": " + rm);
                        onFailure(call, new ApiException(rc, rm + "\n" + p));
                        return;
                    }
                }
                catch (Exception ex) {
                    Log.e("IMRestCallback", "Error to process failure response", ex);
                }

                onFailure(call, new ApiException(response.code(), response.message() + "\n" + p));
            }
        }
        catch (Exception ex) {
            Log.e("IMRestCallback", "onResponse", ex);
        }
    }

    public abstract void onSuccess(T data);

    /**
     * A subclass that overrides this without calling super stops the failure from reaching next.
     */
    @Override
    public void onFailure(Call<ApiResponse<T>> call, Throwable t) {
        Log.e("IMRestCallback", "onFailure", t);
        try {
            if (call != null && call.request() != null) {
                Log.e("IMRestCallback", String.format("[%s][%s] body---\n%s---", call.request().method(), call.request().url(), call.request().body()));
            }
            if (next != null) {
                next.onFailure(call, t);
            }
        }
        catch (Exception ex) {
            Log.e("IMRestCallback", "onFailure", ex);
        }
    }

    public RestCallback<T> setNext(RestCallback<T> cb) {
        this.next = cb;
        return this;
    }
}
