package app.core;

import com.google.gson.annotations.SerializedName;

/**
 * Generic API response.
 */
@SuppressWarnings("unused")
public class ApiResponse<T> {

    /** Response code */
    @SerializedName(value = "code", alternate = "RC")
    public int code = 0;

    /** Response message */
    @SerializedName(value = "message", alternate = "RM")
    public String message = "";

    /** Response data */
    @SerializedName(value = "data", alternate = "result")
    public T data = null;
}
