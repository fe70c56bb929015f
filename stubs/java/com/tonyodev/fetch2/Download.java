// Replacement for the Fetch2 download manager (not served by a registry): only the members the SDK calls,
// downloading through OkHttp.
package com.tonyodev.fetch2;

public class Download {
    final Request request;
    volatile int progress;

    Download(Request request) {
        this.request = request;
    }

    /** Percent of the bytes written, 0 to 100. */
    public int getProgress() {
        return progress;
    }
}
