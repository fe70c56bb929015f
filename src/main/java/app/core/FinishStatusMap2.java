/*
 * A string map preset with a "status" entry of "Finish" and an empty "extra" entry.
 */
package app.core;

import java.util.HashMap;

public class FinishStatusMap2 extends HashMap<String, String> {
    public FinishStatusMap2(ClientManager.FinishStatus status) {
        super();
        put("status", "Finish");
        put("extra", "");
    }
}
