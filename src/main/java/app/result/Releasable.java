/*
 * Contract for results that hold resources. ResultCallbacks calls release after a failed result.
 */
package app.result;

public interface Releasable {
    void release();
}
