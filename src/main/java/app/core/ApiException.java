/*
 * Checked exception that carries a numeric response code along with its message.
 */
package app.core;

public class ApiException extends Exception {

    public final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
