package app.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Another user of the stub server, speaking to it directly over REST.
 */
public final class Peer {
    private static final OkHttpClient http = new OkHttpClient();
    public final String id;
    public String token;

    public Peer(String id) throws IOException, JSONException {
        this.id = id;
        this.token = ((JSONObject) call("POST", "auths/sign/v2", new JSONObject().put("id", id).toString())).getString("token");
    }

    /** Sends one request and returns the reply's data: a JSONObject, a JSONArray, or null. */
    public Object call(String method, String path, String json) throws IOException, JSONException {
        Request.Builder request = new Request.Builder().url(StubServer.url() + path).header("IM-CLIENT-KEY", "test-app");
        if (token != null) request.header("IM-Authorization", token);
        request.method(method, json == null ? null : RequestBody.create(json, MediaType.get("application/json")));
        try (Response response = http.newCall(request.build()).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            if (!response.isSuccessful()) throw new IOException(reply.toString());
            return new JSONTokener(reply.get("data").toString()).nextValue();
        }
    }
}
