// Replacement for the Fetch2 download manager (not served by a registry): only the members the SDK calls,
// downloading through OkHttp.
package com.tonyodev.fetch2core;

public interface Func<T> {
    void call(T result);
}
