// Replacement for the Fetch2 download manager (not served by a registry): only the members the SDK calls,
// downloading through OkHttp.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * The limit is ignored here, unlike Fetch.
         */
        public Builder setDownloadConcurrentLimit(int limit) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration();
        }
    }
}
