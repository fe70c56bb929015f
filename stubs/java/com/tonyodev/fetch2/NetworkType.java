// Replacement for the Fetch2 download manager (not served by a registry): only the members the SDK calls,
// downloading through OkHttp.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
