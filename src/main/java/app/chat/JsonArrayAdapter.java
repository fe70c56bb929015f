/*
 * Lets a Gson instance read and write org.json JSONArray values. serialize turns each element into
 * a Gson tree through the serialization context. deserialize reparses Gson's JSON text with
 * org.json. The adapter keeps no state, so the shared INSTANCE can be registered with any Gson
 * builder.
 */
package app.chat;

import android.util.Log;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayAdapter implements JsonSerializer<JSONArray>, JsonDeserializer<JSONArray> {
    public static final JsonArrayAdapter INSTANCE = new JsonArrayAdapter();


    public JsonArrayAdapter () {
    }

    @Override
    public JsonElement serialize(JSONArray src, Type typeOfSrc, JsonSerializationContext ctx) {
        if (null == src) {
            return null;
        }

        JsonArray json = new JsonArray();

        // Each element is serialized by its runtime class, so a nested JSONObject or JSONArray
        // goes to whatever adapter the context holds for that class.
        for (int i = 0; i < src.length(); i++) {
            Object obj = src.opt(i);
            json.add(ctx.serialize(obj, obj.getClass()));
        }

        return json;
    }

    /**
     * Rebuilds the array by reparsing the text of json. A parse error is logged and rethrown
     * wrapped in JsonParseException.
     */
    @Override
    public JSONArray deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
            throws JsonParseException {
        // A null element yields a null array rather than an error.
        if (null == json) {
            return null;
        }

        try {
            String jsonString = json.toString();
            return new JSONArray(jsonString);
        } catch (JSONException err) {
            Log.e("JSONArrayAdapter", "deserialize", err);
            throw new JsonParseException(err);
        }
    }
}
