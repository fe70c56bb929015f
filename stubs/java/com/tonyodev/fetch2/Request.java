// Replacement for the Fetch2 download manager (not served by a registry): only the members the SDK calls,
// downloading through OkHttp.
package com.tonyodev.fetch2;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    final String url;
    final String file;
    final Map<String, String> headers = new LinkedHashMap<>();

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /**
     * Ignored here; Fetch orders its queue by priority.
     */
    public void setPriority(Priority priority) {
    }

    public void setNetworkType(NetworkType networkType) {
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
