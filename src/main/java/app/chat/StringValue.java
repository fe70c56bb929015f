/*
 * Wraps a single string as a Realm model so lists of strings can live in a RealmList, and converts
 * such lists to and from a JSON array of strings for Gson. Both constructors set up a Realm
 * proxy's context before anything else, and the one-argument form then stores the string through
 * setValue.
 */
package app.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.RealmList;
import io.realm.internal.RealmObjectProxy;

import java.lang.reflect.Type;

import io.realm.RealmModel;
import model.ChatSession;

public class StringValue implements RealmModel, ChatSession {
    private String value;

    public StringValue() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }
    }

    public StringValue(String value) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }
        this.setValue(value);
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    public String getValue() {
        return getStringValue();
    }

    /**
     * Returns the raw value, which may be null.
     */
    @Override
    public String toString() {
        return getStringValue();
    }

    /**
     * Register this for the RealmList<StringValue> type. deserialize requires a JSON array, since
     * getAsJsonArray throws on any other element, and builds unmanaged StringValue items in array
     * order.
     */
    public static class StringValueListAdapter implements JsonSerializer<RealmList<StringValue>>, JsonDeserializer<RealmList<StringValue>> {
        @Override
        public RealmList<StringValue> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            RealmList<StringValue> list = new RealmList<>();
            for (JsonElement el : json.getAsJsonArray()) {
                String value = context.deserialize(el,String.class);
                StringValue s = new StringValue(value);
                list.add(s);
            }
            return list;
        }

        @Override
        public JsonElement serialize(RealmList<StringValue> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray arr = new JsonArray();
            for (StringValue item : src) {
                // A null value is added as JSON null, so the array length always equals the list
                // size.
                arr.add(item.getValue());
            }
            return arr;
        }
    }
}
