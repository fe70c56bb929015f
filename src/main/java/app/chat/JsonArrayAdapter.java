package app.chat;

import android.util.Log;

import java.lang.reflect.Type;

import kd.h_2;
import kd.i_2;
import kd.j_2;
import kd.k_2;
import kd.o_2;
import kd.q_2;
import kd.r_2;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayAdapter implements r_2<JSONArray>, j_2<JSONArray> {
    public static final JsonArrayAdapter INSTANCE = new JsonArrayAdapter();


    public JsonArrayAdapter () {
    }

    /**
     * A null array maps to null. Each element is converted using its own runtime class.
     */
    @Override
    public k_2 b(JSONArray src, Type typeOfSrc, q_2 ctx) {
        if (null == src) {
            return null;
        }

        h_2 json = new h_2();

        // Element order is kept.
        for (int i = 0; i < src.length(); i++) {
            Object obj = src.opt(i);
            json.s(ctx.b(obj, obj.getClass()));
        }

        return json;
    }

    /**
     * Rebuilds the array by reparsing the text of json. A parse error is logged and rethrown
     * wrapped in o_2.
     */
    @Override
    public JSONArray a(k_2 json, Type typeOfT, i_2 ctx)
            throws o_2 {
        if (null == json) {
            return null;
        }

        try {
            String jsonString = json.toString();
            return new JSONArray(jsonString);
        } catch (JSONException err) {
            Log.e("JSONArrayAdapter", "deserialize", err);
            throw new o_2(err);
        }
    }
}
