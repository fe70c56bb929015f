package app.core;

/**
 * Generic API response.
 */
@SuppressWarnings("unused")
public class ApiResponse<T> {

    /** Response code */
    public int code = 0;

    /** Response message */
    public String message = "";

    /** Response data */
    public T data = null;
}
