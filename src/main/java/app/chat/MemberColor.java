/*
 * Pairs a value with a color as a Realm model that ChatRoom builds from server info, and converts
 * lists of these pairs to and from JSON. Both toString and the nested Gson adapter use the same
 * two-key object, {"value": ..., "color": ...}. The adapter stores each such object as a JSON
 * string inside an array rather than as a nested object.
 */
package app.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmModel;
import dh.MemberColorRealmInterface;

import io.realm.RealmList;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MemberColor implements RealmModel, MemberColorRealmInterface {

    private String value;
    private String color;

    public MemberColor() {
    }

    public MemberColor(String value, String color) {
        this.setValue(value);
        this.setColor(color);
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
    }

    public String getColorText() {
        return this.getColor();
    }

    public String getValueText() {
        return this.getValue();
    }

    public void assignColor(String color) {
        this.setColor(color);
    }

    public void assignValue(String value) {
        this.setValue(value);
    }

    // Falls back to the bare value if building the JSON throws; org.json's put drops a key whose
    // value is null, so a null color leaves only "value".
    @Override
    public String toString() {
        try {
            JSONObject object = new JSONObject();
            object.put("value", this.getValueText());
            object.put("color", this.getColorText());
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.getValue();
    }

    public static class MemberColorJsonAdapter implements JsonSerializer<RealmList<MemberColor>>, JsonDeserializer<RealmList<MemberColor>> {

        @Override
        public RealmList<MemberColor> deserialize(JsonElement json, Type typeOfT,
                                                  JsonDeserializationContext context) {
            RealmList<MemberColor> gsonObjects = new RealmList<>();
            // Input that is not a JSON array makes Gson throw IllegalStateException, which is not
            // caught here.
            JsonArray asJsonArray = json.getAsJsonArray();
            // Each element must be a string holding JSON, such as
            // "{\"value\":\"vip\",\"color\":\"\"}". An element that is not valid JSON or lacks
            // either key is printed and skipped, so the list can come out shorter than the input.
            for (JsonElement jsonElement : asJsonArray) {
                String asString = context.deserialize(jsonElement, String.class);
                try {
                    JSONObject jsonObject = new JSONObject(asString);
                    gsonObjects.add(new MemberColor(jsonObject.getString("value"), jsonObject.getString("color")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return gsonObjects;
        }

        @Override
        public JsonElement serialize(RealmList<MemberColor> src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            JsonArray jsonElements = new JsonArray();
            for (MemberColor gsonObject : src) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", gsonObject.getValueText());
                    jsonObject.put("color", gsonObject.getColorText());
                    // Each entry is added as a string primitive, not a JsonObject, matching what
                    // deserialize expects; an entry with a null color is written without that key
                    // and so is skipped when read back.
                    jsonElements.add(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonElements;
        }

    }
}
