/*
 * Single callback that receives a failure as an ApiException carrying its code.
 */
package app.core;

/**
 * Error callback
 */
public interface ErrorListener {

    void onError(ApiException error);
}
