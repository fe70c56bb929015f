/*
 * Map preset with status set to Finish and extra set to an empty string.
 */
package app.core;

import java.util.HashMap;

public class FinishStatusMap extends HashMap<String, String> {
    public FinishStatusMap(ChatSession.Callback listener) {
        put("status", "Finish");
        put("extra", "");
    }
}
