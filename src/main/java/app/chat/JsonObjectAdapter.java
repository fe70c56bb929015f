/*
 * Converts between org.json JSONObject values and Gson trees so a Gson instance can carry them.
 * serialize copies each key, with its value serialized by its runtime class. deserialize accepts
 * an object, an array, or either one wrapped in a JSON string. For anything else, or on failure,
 * it logs the error and returns null instead of throwing.
 */
package app.chat;

import android.util.Log;

import java.lang.reflect.Type;
import java.util.Iterator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectAdapter implements
        JsonSerializer<JSONObject>,
        JsonDeserializer<JSONObject> {

    public static JsonObjectAdapter INSTANCE = new JsonObjectAdapter();

    public JsonObjectAdapter () {
    }

    @Override
    public JsonElement serialize(JSONObject src, Type typeOfSrc, JsonSerializationContext ctx) {
        if (null == src) {
            return null;
        }

        JsonObject json = new JsonObject();
        Iterator<String> keys = src.keys();

        while (keys.hasNext()) {
            // Values are serialized by their runtime class, so nested org.json values reach their
            // own registered adapters.
            String k = keys.next();
            Object v = src.opt(k);
            json.add(k, ctx.serialize(v, v.getClass()));
        }

        return json;
    }


    @Override
    public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) {
        if (null == json) {
            return null;
        }

        try {
            String dataString = json.toString();

            // unwrap a JSON value that arrives as an escaped string
            if (dataString.startsWith("\"") && dataString.endsWith("\"")) {
                // For example, the quoted text "{\"a\":1}" becomes {"a":1}, with every escape
                // inside read as JSON reads it.
                dataString = json.getAsString();
            }

            if (dataString.startsWith("{") && dataString.endsWith("}")) {
                return new JSONObject(dataString);
            }

            // An array is not an object, so it is wrapped: [1,2] comes back as {"data":[1,2]}.
            if (dataString.startsWith("[") && dataString.endsWith("]")) {
                JSONArray jsonArray = new JSONArray(dataString);
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("data", jsonArray);
                return jsonResponse;
            }
        } catch (Exception err) {
            Log.e("JSONObjectAdapter", "deserialize", err);
        }

        // Numbers, booleans, the text null and unparsable input all end here, so a field bound to
        // this adapter is left null.
        return null;
    }
}
