/*
 * A second user that talks to the stub server directly through OkHttp. The constructor signs in
 * through auths/sign/v2 and keeps the returned token. Later requests carry the app key header and
 * that token. call sends a request and returns the reply's data field, or throws IOException
 * carrying the body when the status is not a success. upload posts a multipart form and turns the
 * stored file's id into the address it is served at.
 */
package app.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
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
    /**
     * One client is shared by all peers, so they share its connection pool.
     */
    private static final OkHttpClient http = new OkHttpClient();
    public final String id;
    /**
     * Still null during the constructor's sign-in call, so that call goes out without the
     * IM-Authorization header.
     */
    public String token;

    public Peer(String id) throws IOException, JSONException {
        this.id = id;
        this.token = ((JSONObject) call("POST", "auths/sign/v2", new JSONObject().put("id", id).toString())).getString("token");
    }

    /** Uploads a file into the peer's bucket and returns the address it is served at. */
    public String upload(String name, String mimeType, String content) throws IOException, JSONException {
        return upload(name, mimeType, content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String upload(String name, String mimeType, byte[] content) throws IOException, JSONException {
        // The form has an "extra" part holding an empty JSON object and a file part named and
        // typed by the caller.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("extra", "{}")
                .addFormDataPart("file", name, RequestBody.create(content, MediaType.get(mimeType))).build();
        Request request = new Request.Builder().url(StubServer.url() + "files/test-app").header("IM-CLIENT-KEY", "test-app")
                .header("IM-Authorization", token).post(body).build();
        // try-with-resources closes the response and frees its connection.
        try (Response response = http.newCall(request).execute()) {
            JSONObject file = new JSONObject(response.body().string()).getJSONObject("data");
            // The address is built from the returned _id under this app's files path.
            return StubServer.url() + "files/test-app/" + file.getString("_id");
        }
    }

    /** Sends one request and returns the reply's data: a JSONObject, a JSONArray, or null. */
    public Object call(String method, String path, String json) throws IOException, JSONException {
        Request.Builder request = new Request.Builder().url(StubServer.url() + path).header("IM-CLIENT-KEY", "test-app");
        if (token != null) request.header("IM-Authorization", token);
        // OkHttp refuses a body on GET and needs one on POST and PUT, so callers pass null for GET
        // only.
        request.method(method, json == null ? null : RequestBody.create(json, MediaType.get("application/json")));
        try (Response response = http.newCall(request.build()).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            // The body is parsed before the status is checked, so an error reply that is not JSON
            // raises JSONException instead.
            if (!response.isSuccessful()) throw new IOException(reply.toString());
            // The data is parsed again from its text, giving callers a JSONObject or JSONArray to
            // cast.
            return new JSONTokener(reply.get("data").toString()).nextValue();
        }
    }
}
