/*
 * Runs one chat session: a lazily created singleton holding the server URL, session token, device
 * and push state, weakly held listeners, and a Realm database opened by initWithKey. REST calls go
 * through ServiceGenerator services, and their results are normalized by postProcessRoom or
 * MessageUtil.processFetchedMessage and written to Realm inside transactions. Fetches announce
 * progress through package-scoped broadcasts whose status is Start, then Error or Finish. Socket
 * events come in through scheduleMessageEvent, scheduleRoomEvent, notifyTypingEvent and the
 * invitation handlers, and are replayed on the main looper before they touch the database.
 * initWithKey must run before anything that calls getRealm, and setToken before authorized
 * requests or push registration.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garrivex.sdk.model.IMRealmSchema;

import app.chat.AuthToken;
import app.chat.Attachment;
import app.chat.Badge;
import app.chat.ChatRoom;
import app.chat.Count;
import app.chat.Invitation;
import app.chat.JsonArrayAdapter;
import app.chat.JsonObjectAdapter;
import app.chat.MemberColor;
import app.chat.Membership;
import app.chat.MessagePacket;
import app.chat.PagedResult;
import app.chat.RoomServerInfo;
import app.chat.StringValue;
import app.chat.TokenStore;
import app.chat.UserProfile;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Nothing here is synchronized. Network callbacks, posted runnables and the upload executor all
 * read and write the same public fields.
 */
public class IMKit {

    /**
     * Used to probe for optional libraries without linking them; a missing class gives false
     * instead of an error.
     */
    public static boolean isClassLoaded(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * A single thread, so queued uploads run one after another.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The cached instance for the main thread only. getRealm opens it there on first use, and
     * initWithKey closes and clears it before building a new configuration.
     */
    public Realm realm;

    /**
     * Set by initWithKey. While both this and realm are null, getRealm reports error 1001 to the
     * error listener and throws.
     */
    public RealmConfiguration mRealmConfiguration;
    /**
     * Every deferred socket event, the ready notification and the upload failure toast go through
     * this handler, so they run on the main thread in posting order.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The base URL, ending in "/" once set through setUrl. Every ServiceGenerator service in this
     * class is created against it, and getFileUrl appends to it directly.
     */
    public String url;
    /**
     * The session token. While it is null or empty, registerFcmToken and unsubscribeFcm return
     * without a request, and connect logs a warning.
     */
    public String token;
    public String apiKey;
    public boolean sandbox;
    public boolean autoConnect;
    /**
     * Defaults to "", so push registration and unsubscribe are skipped until a device id is set.
     */
    public String deviceId = "";
    /**
     * The last FCM token seen. It is kept even before login, so setToken can register it once a
     * session token and device id exist.
     */
    public String fcmToken;
    /**
     * The application context from initWithKey. It is null before that call, so sendBroadcast and
     * setBadge skip their broadcasts and setCurrentClient cannot read preferences.
     */
    public Context context;
    /**
     * The total unread badge. Every message from someone else raises it, getBadge overwrites it
     * with the server value, and updateLastRead lowers it by a room's unread count.
     */
    public int badgeCount = 0;
    public Map<String, String> extraParams = new HashMap<>();
    /**
     * The constructor seeds AppType=android; getHeaders returns this same map, so changes made
     * through it are seen here.
     */
    public Map<String, String> headers = new HashMap<>();
    public boolean initialized = false;

    /**
     * The signed-in user's profile. loadCurrentClient, muteRoom, unmuteRoom and
     * updateCurrentUserInfo replace it. Its user id drives the mine check, self-removal, the mute
     * flags, the draft text and the direct room ids.
     */
    public UserProfile currentClient;
    /**
     * The listeners are held through weak references, so the session never keeps them alive. Each
     * get may return null after collection, and every use checks for that.
     */
    public WeakReference<ConnectionListener> invitationListener;
    public WeakReference<SessionListener> connectionListener;
    public WeakReference<ErrorListener> errorListener;
    public WeakReference<TypingCallback> typingListener;

    public List<String> imageMenu = new ArrayList<>();
    public List<String> defaultMenu = new ArrayList<>();
    public List<String> stickerMenu = new ArrayList<>();
    public List<String> textMenu = new ArrayList<>();
    public List<String> videoMenu = new ArrayList<>();

    /**
     * This class only reads these through getters. They stay null until assigned from outside.
     */
    public HostnameVerifier hostnameVerifier;
    public X509TrustManager trustManager;

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Returned by getSocketFactory; this class never assigns it.
     */
    public SSLSocketFactory socketFactory;

    /**
     * Set through setSessionId and returned by getSessionId.
     */
    public String sessionId;

    /**
     * Passed as the first argument of every uploadFile request; setAppName changes it.
     */
    public String appName = "imkit";
    public String getAppName() {
        return appName;
    }

    public boolean connected;

    /**
     * Chosen through setChatMode and returned by getMode. Default applies until it is changed.
     */
    public enum ChatMode {
        Default, TYPE_2, TYPE_3, Customized, TradingPlatform, ChatInBanking
    }

    public ChatMode chatMode = ChatMode.Default;

    /**
     * Filled by getInstance on first use. The constructor is public, so other instances can exist
     * beside this one.
     */
    public static IMKit instance;

    /**
     * Every session starts with the AppType header set to "android".
     */
    public IMKit() {
        this.headers.put("AppType", "android");
        // Both helpers are built once per session object and never replaced, which is why their
        // fields are final.
        rtcSignalingClient = new RtcSignalingClient();
        socketManager = new SocketManager();
    }

    public enum TransportType {
        WebSocket, Polling, Offline
    }

    public TransportType getTransportType() {
        // The session keeps no transport state of its own; the socket manager reports its current
        // mode.
        return socketManager.getTransportMode();
    }

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static IMKit getInstance() {
        if (instance == null) {
            instance = new IMKit();
        }
        return instance;
    }

    /**
     * sdk debug mode
     */
    public static boolean debug;
    public static boolean isDebug() {
        return debug;
    }
    /**
     * Handles both layouts: a plain file, or a directory whose direct children are deleted one by
     * one. The directory itself is kept, and nested directories are not deleted because
     * File.delete fails on non-empty ones.
     */
    public static void deleteRealmDB(final Context mContext) {
        Log.w("IMKit", "deleteRealmDB");
        final File file = new File(mContext.getFilesDir(), "imkit-realm");
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        } else if (file.exists() && file.isDirectory()) {
            for (File f : file.listFiles()) {
                Log.w("IMKit", "delete realm file " + f.getName());
                f.delete();
            }
        }
    }

    /**
     * Debug output depends on the static debug flag, which is shared by every instance. logError
     * below logs always.
     */
    public static void logDebug(final String TAG, final String msg) {
        if (IMKit.isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(final String TAG, final String msg) {
        // String.valueOf turns a null message into the text "null", so Log.e never receives null.
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            // Sized for two hex characters per digest byte, which is 32 for the 16-byte MD5
            // digest.
            StringBuilder hexString = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255. For example, byte -1 becomes
                // 255, which prints as "ff".
                int i = b & 255;
                // Single-digit values get a leading zero so every byte takes two characters. For
                // example, 10 prints as "0a", not "a".
                if (i < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(i));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this wraps a checked
            // exception that is not expected to occur.
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
    }

    /**
     * The flag is static, so setting it affects logging for every instance at once.
     */
    public static void setDebug(boolean debug) {
        IMKit.debug = debug;
    }

    /**
     * Runs once per initWithKey, through a runnable posted to the main looper. An unset or
     * collected listener means nobody is told.
     */
    private void notifyListener() {
        final SessionListener connectionListener = getConnectionListener();
        if (connectionListener != null) {
            connectionListener.onClientReady(this);
        }
    }

    /**
     * Merges one membership into the room's member properties. An existing entry matches only on
     * an equal, non-empty client id (case-sensitive). A membership with an empty client id never
     * matches, so it is appended. Afterwards the room is reprocessed with local status 0. A null
     * membership does nothing.
     */
    public static void updateRoomMemberProperty(final IMKit chatSession, final Realm realm, final ChatRoom room, final Membership membership) {
        chatSession.logDebug("IMKit", "updateRoomMemberProperty: " + membership);
        if (membership == null) {
            return;
        }
        try {
            // The cast assumes the room keeps its member properties as a RealmList of Membership.
            RealmList<Membership> memberStatesList = (RealmList<Membership>) room.getMemberPropertiesList();
            if (memberStatesList == null) {
                Log.w("IMKit", "room member properties empty");
                // A missing list is replaced by a new unmanaged list, which assignMemberProperties
                // below attaches to the room.
                memberStatesList = new RealmList();
            }
            boolean found = false;
            for (Membership existingProperty : memberStatesList) {
                if (!TextUtils.isEmpty(existingProperty.readClient()) &&
                        !TextUtils.isEmpty(membership.readClient()) &&
                        existingProperty.readClient().contentEquals(membership.readClient())) {
                    found = true;
                    chatSession.logDebug("IMKit", "room member property found: " + existingProperty.readClient());

                    // An empty lastRead in the update keeps the stored value.
                    if (!TextUtils.isEmpty(membership.readLastRead())) {
                        existingProperty.assignLastRead(membership.readLastRead());
                    }

                    // The badge is copied only when the update carries one; otherwise the stored
                    // badge is kept.
                    if (membership.hasBadge()) {
                        existingProperty.setBadge(membership.getBadge());
                    }
                    // Only the first match is merged. Later entries with the same client id are
                    // left unchanged.
                    break;
                }
            }
            if (!found) {
                chatSession.logDebug("IMKit", "room member property does not exist, add");
                memberStatesList.add(membership);
            }

            room.assignMemberProperties(memberStatesList);
            // The list is stored before the room is reprocessed, so both an appended membership
            // and the changed existing one are written.
            realm.insertOrUpdate(memberStatesList);

            chatSession.logDebug("IMKit", "updateRoomMemberProperty => postProcessRoom " + room.getIdValue());
            // postProcessRoom also stamps every member property with the room id and derives the
            // room's mute, hidden and draft fields again from the current state.
            chatSession.postProcessRoom(realm, room, 0);
            realm.copyToRealmOrUpdate(room);
        } catch (Exception e) {
            // Errors are only logged. Callers such as updateLastRead carry on with the badge
            // update regardless.
            Log.e("IMKit", "updateRoomMemberProperty", e);
        }
    }

    /**
     * register a invitation listener
     *
     * @param invitationListener
     */
    public void setInvitationListener(final ConnectionListener invitationListener) {
        // A null listener clears the reference. onInvitationEvent and onCancelInvitationEvent then
        // drop their events, room updates included.
        if (invitationListener == null) {
            this.invitationListener = null;
        } else {
            this.invitationListener = new WeakReference<>(invitationListener);
        }
    }

    /**
     * The room is looked up by the invitation sender's id and stored with local status -1.
     */
    private void processInvitation(final Invitation invitation, final Realm realm) {
        try {
            // The room is found by matching roomId against the sender's id. If no such room is
            // stored, the invitation changes nothing locally.
            final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", invitation.getSender().getIdValue()).findFirst();
            if (room != null) {
                // The local status written here is -1, unlike the 0 and 1 used on the other room
                // paths.
                postProcessRoom(realm, room, -1);
                realm.copyToRealmOrUpdate(room);
            }
        } catch (Exception e) {
            Log.e("IMKit", "process result invitation", e);
        }
    }

    /**
     * on FCM token refreshed
     */
    private void onFcmTokenRefreshed(final String refreshedToken) {
        try {
            logDebug("IMKit", "Refreshed FCM token: " + refreshedToken);

            // The token is stored before the checks, so a later setToken can still register it
            // when the session is not authorized yet.
            fcmToken = refreshedToken;
            // These are the same three conditions registerFcmToken checks; testing them here keeps
            // its error logs quiet when nothing can be sent.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(refreshedToken)) {
                registerFcmToken(refreshedToken, null);
            }
        } catch (Exception e) {
            Log.e("IMKit", "refresh FCM token");
        }
    }

    /**
     * Runs on the main thread after the delay. A typing client that is not stored locally is
     * dropped.
     */
    private void onTypingEvent(final String clientId, final TypingCallback typingListener, final String roomId, final String message) {
        try {
            // The field is checked, not the listener captured by notifyTypingEvent. Clearing the
            // listener during the 300 ms delay cancels delivery, but if a new one is set in that
            // time, the captured old one is still called.
            if (this.typingListener == null) {
                return;
            }
            // This runs on the main thread, so getRealm returns the cached main-thread instance
            // here.
            final UserProfile client = getRealm().where(UserProfile.class).equalTo("userId", clientId).findFirst();
            if (client == null) {
                Log.e("IMKit", "Client not found " + clientId);
                return;
            }
            typingListener.onTyping(roomId, client, message);
        } catch (Exception e) {
            Log.e("IMKit", "[socket] mOnTypingEvent", e);
        }
    }

    /**
     * get realm instance depending on thread
     *
     * @return realm instance
     */
    public Realm getRealm() {
        // The error listener is told on the main thread through the singleton, and the caller gets
        // the exception at once.
        if (realm == null && mRealmConfiguration == null) {
            // The listener is looked up through getInstance when the runnable runs, not through
            // this object.
            mainHandler.post(() -> {
                ErrorListener listener = IMKit.getInstance().getErrorListener();
                if (listener != null) {
                    listener.onError(new ApiException(1001, "Illegal Realm State"));
                }
            });
            throw new IllegalStateException("IMKit null realm configuration");
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            // Opened once and kept with auto-refresh on, so the main-thread instance sees commits
            // made on other threads.
            if (this.realm == null) {
                this.realm = Realm.getInstance(mRealmConfiguration);
                this.realm.setAutoRefresh(true);
            }
            return this.realm;
        } else {
            // On any other thread, each call returns a new instance from Realm.getInstance with
            // the stored configuration.
            return Realm.getInstance(mRealmConfiguration);
        }
    }

    /**
     * Returns the string "null" when serialization fails, so callers always get a string.
     */
    public static String toJson(final Object object) {
        try {
            // A new default Gson is built on each call, without the custom adapters of the static
            // gson below.
            return new GsonBuilder().create().toJson(object);
        } catch (final Exception e) {
            Log.e("IMKit", "toJSON", e);
            return "null";
        }
    }

    /**
     * The shared instance with adapters for RealmList of MemberColor, RealmList of StringValue,
     * and the org.json JSONObject and JSONArray types. Use it wherever those field types are
     * serialized.
     */
    public static Gson gson = new GsonBuilder()
            .registerTypeAdapter((new TypeToken<RealmList<MemberColor>>() { }).getType(), new MemberColor.MemberColorJsonAdapter())
            .registerTypeAdapter((new TypeToken<RealmList<StringValue>>() { }).getType(), new StringValue.StringValueListAdapter())
            .registerTypeAdapter(JSONObject.class, JsonObjectAdapter.INSTANCE)
            .registerTypeAdapter(JSONArray.class, JsonArrayAdapter.INSTANCE)
            .create();

    /**
     * When set, updateCurrentUserInfo sends it as Base64 of its encoded form. Members' public keys
     * drive encryptMessage.
     */
    public PublicKey publicKey;
    public PrivateKey privateKey;

    public final RtcSignalingClient rtcSignalingClient;
    public final SocketManager socketManager;
    /**
     * getLogTag returns this value, or "IMKit" when it is null or empty.
     */
    public String logTag = null;

    /**
     * Handles one incoming socket message. The message is stored first, then the room, the badge
     * and the quit broadcast are updated from the stored packet. Any exception is logged and the
     * rest is skipped.
     */
    private void handleReceivedMessage(final JSONObject arguments, final Realm realm) {
        try {
            // The raw socket JSON is parsed, then processFetchedMessage stores it under the room
            // id the packet names.
            final MessagePacket messagePacket = MessagePacket.fromJson(arguments.toString());
            // Log.d is called directly here, so unlike logDebug this line does not depend on the
            // debug flag.
            Log.d("IMKit", "handleReceivedMessage " + arguments);
            // Everything below works on the packet this returns. If it is null, the following
            // checks throw, and the catch logs it without updating the room, the badge or the
            // broadcast.
            final MessagePacket packet = MessageUtil.processFetchedMessage(realm, messagePacket, messagePacket.getRoom());
            if (packet != null) {
                logDebug("IMKit", "Message upserted: " + packet.getMessageId() + " extra=" + packet.getExtraStr());
            }
            // Computed before the room lookup because both the local status 1 mark and the quit
            // broadcast depend on it.
            boolean selfRemoved = isMemberEvent(packet);

            // A message counts as "mine" only when both the sender id and the current client id
            // are non-empty and match without regard to case. Otherwise it is treated as coming
            // from someone else.
            boolean mine =
                    (packet.getSender() != null && !TextUtils.isEmpty(packet.getSender().readUserId()) &&
                            getCurrentClient() != null && !TextUtils.isEmpty(getCurrentClient().readUserId()) &&
                            packet.getSender().readUserId().equalsIgnoreCase(getCurrentClient().readUserId()));

            // quitGroup is true for any leaveRoom or deleteMember message, whoever left.
            // selfRemoved is true only when the current user left.
            boolean quitGroup = (selfRemoved || packet.getMessageTypeOrDefault().equalsIgnoreCase("leaveRoom") || packet.getMessageTypeOrDefault().equalsIgnoreCase("deleteMember"));

            final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", packet.getRoom()).findFirst();
            if (room != null) {
                // A new message always un-hides its room.
                PrefHelper.setRoomHidden(context, room.getIdValue(), false);
                // The last message and its time are set for every message, including the user's
                // own.
                room.setLastMessageWithTime(packet);
                // Only other people's messages raise the room's unread count and clear its
                // hidden flag.
                if (!mine) {
                    room.assignUnread(room.getUnreadOrZero() + 1);
                    room.setHidden(false);
                }
                // The room's sort timestamp moves to this message's time, so the room sorts as the
                // most recent.
                room.assignTimestamp(packet.getMessageTimeValue());
                if (selfRemoved) {
                    // When the current user was removed, the room is marked with local status 1.
                    // processCancelInvitation and getQuittedRooms use the same status.
                    room.setLocalStatusValue(1);
                }
                // Both copies run inside the caller's transaction. When the room is not stored,
                // they are skipped.
                realm.copyToRealmOrUpdate(room);
                realm.copyToRealmOrUpdate(packet);
            }

            // The badge goes up by one for every message from someone else, even when the room is
            // not stored locally.
            if (!mine) {
                setBadge(this.badgeCount + 1);
            }

            if (quitGroup) {
                final Intent intent = new Intent();
                intent.setAction("com.garrivex.sdk.MEMBER_QUITTED");
                // The quit broadcast is limited to this app's package, like every other broadcast
                // here.
                intent.setPackage(this.context.getPackageName());
                intent.putExtra("roomId", packet.getRoom());
                intent.putExtra("extra", packet.getExtraStr());
                this.context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e("IMKit", "handleReceivedMessage", e);
        }
    }

    /**
     * The id is symmetric: both ids are lowercased, put in order, joined with "_" and hashed. For
     * example, ("Bob", "alice") and ("alice", "bob") both hash "alice_bob". The result is always
     * 32 lowercase hex characters.
     */
    public static String generateDirectRoomId(String left, String right) {
        // Both ids must be non-null; toLowerCase is called on each.
        final String lowerCase = left.toLowerCase();
        final String lowerCase2 = right.toLowerCase();
        try {
            return md5Hex(((lowerCase.compareTo(lowerCase2) > 0) ? (lowerCase2 + "_" + lowerCase) : (lowerCase + "_" + lowerCase2)).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this wrap is not expected to run.
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }

    /**
     * @param roomId
     * @param beforeMessage message id
     * @param afterMessage  message id
     * @param callback
     */
    public void getRoomMessages(final String roomId, final String beforeMessage, String afterMessage, final int limit, RestCallback<PagedResult<MessagePacket>> callback) {
        logDebug("IMKit", "getRoomMessages: " + roomId + " beforeMessage = " + beforeMessage);
        // A new service is created on each call from the current URL.
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        if (roomApi == null) {
            Log.e("IMKit", "null service");
            if (callback != null) {
                callback.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        final Call<ApiResponse<PagedResult<MessagePacket>>> call = roomApi.getRoomMessages(roomId, limit, beforeMessage, afterMessage);
        // The call is built before this check but not enqueued. A before id of any length other
        // than 24 therefore sends no request, no broadcast and no callback.
        if (!TextUtils.isEmpty(beforeMessage) && beforeMessage.length() != 24) {
            Log.e("IMKit", "beforeMessage is not a valid Mongo Object ID, ignore");
            return;
        }
        // Listeners receive Start, then exactly one of Error (with the failure message as extra)
        // or Finish.
        sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_MESSAGES", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});
        // The caller's callback is attached through setNext, after this callback's own broadcast
        // and storage handling.
        call.enqueue(new RestCallback<PagedResult<MessagePacket>>() {
            @Override
            public void onFailure(final Call<ApiResponse<PagedResult<MessagePacket>>> call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_MESSAGES", new HashMap<String, String>() {{
                    put("status", "Error");
                    // getMessage may be null. sendBroadcast passes a null extra value through
                    // unchanged.
                    put("extra", t.getMessage());
                }});
            }

            @Override
            public void onSuccess(final PagedResult<MessagePacket> result) {
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_MESSAGES", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                logDebug("IMKit", "[result] getRoomMessages: " + roomId + " beforeMessage:" + beforeMessage + " afterMessage:" + afterMessage + " totalCount=" + result.getTotalCount());
                // A page with null data still sends Finish but stores nothing.
                if (result.getData() == null) {
                    Log.e("IMKit", "null data");
                    return;
                }
                // All messages are stored in one transaction on this thread's realm. If one
                // throws, the loop stops there, and the messages already processed still commit,
                // because the catch is inside the transaction.
                getRealm().executeTransaction((realm->{
                    logDebug("IMKit", Thread.currentThread() + " process getRoomMessages result");
                    try {
                        for (final MessagePacket messagePacket : result.getData()) {
                            // Every message is stored under the requested roomId, whatever room
                            // the message itself names.
                            MessageUtil.processFetchedMessage(realm, messagePacket, roomId);
                        }
                    } catch (Exception e) {
                        Log.e("IMKit", "handle get room messages result", e);
                    }
                }));
            }
        }.setNext(callback));
    }

    /**
     * An empty clientId fails at once. After auth, the token is set and the socket connected
     * before the profile load. If either step throws, the callback gets the failure and the
     * profile is not loaded.
     */
    public void connectSandbox(final String clientId, RestCallback<UserProfile> callback) {
        Log.w("IMKit", "[Development] Sandbox only, connect with clientId=" + clientId);
        if (TextUtils.isEmpty(clientId)) {
            if (callback != null) {
                callback.onFailure(null, new InvalidParameterException("Empty clientId"));
            }
            return;
        }
        // The sandbox auth body carries only the client id; no secret is sent.
        final HashMap<String, Object> map = new HashMap<>();
        map.put("id", clientId);
        ServiceGenerator.createService(AuthApi.class, url)
                .signAuth(map).enqueue(new RestCallback() {
            @Override
            public void onFailure(final Call call, final Throwable t) {
                if (callback != null) {
                    callback.onFailure(null, t);
                }
            }

            @Override
            public void onSuccess(final Object response) {
                final AuthToken result = (AuthToken) response;
                logDebug("IMKit", "auth result=" + result);
                try {
                    setToken(result.getToken());
                    connect();
                } catch (Exception e) {
                    // This calls the anonymous callback's own onFailure, which passes the error to
                    // the caller's callback with a null call.
                    onFailure(null, e);
                    return;
                }
                // Runs only after setToken and connect have returned without an exception, so the
                // profile request goes out with the new token in place.
                loadCurrentClient(callback);
            }
        });
    }

    /**
     * An empty token falls back to sandbox login by clientId. Otherwise the token is set before
     * the profile load and the connect.
     */
    public void connectWithCredentials(final String clientId, String token, RestCallback<UserProfile> callback) {
        if (TextUtils.isEmpty(token)) {
            Log.w("IMKit", "Empty token, connect with clientId");
            connectSandbox(clientId, callback);
            return;
        }
        setToken(token);
        // A profile load failure reaches the callback, but connect runs either way, right after
        // the request is queued.
        loadCurrentClient(callback);
        connect();
    }

    /**
     * Connects even without a token; the warning only notes that messages will not arrive until
     * one is set.
     */
    public void connect() {
        if (TextUtils.isEmpty(token)) {
            Log.w("IMKit",
                    "Missing token. Once a valid token is available, IMKit will automatically connect to server for receiving messages");
        }
        socketManager.connect();
    }

    public void disconnect() {
        socketManager.disconnect();
    }

    public void countRoomMessages(final String roomId, final long messageTime, RestCallback<Count> callback) {
        logDebug("IMKit", "countRoomMessages: " + roomId + ", " + messageTime);
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        // The callback goes straight to enqueue, so nothing is stored and no broadcast is sent.
        // fetchMessagesIfNeed passes the end message's update time, or its message time, here.
        roomApi.getRoomCount(roomId, messageTime).enqueue(callback);
    }

    /**
     * Only non-empty room fields are sent, and roomType is always "direct". The returned room is
     * stored with local status 0.
     */
    public void createRoom(final ChatRoom room, String invitee, boolean systemMessage, boolean invitationRequired, RestCallback<ChatRoom> callback) {
        final Map<String, Object> map = new HashMap<>();
        if (room != null) {
            if (!TextUtils.isEmpty(room.getNameValue())) {
                map.put("name", room.getNameValue());
            }
            if (!TextUtils.isEmpty(room.getCoverUrl())) {
                map.put("cover", room.getCoverUrl());
            }
            if (!TextUtils.isEmpty(room.getDescriptionText())) {
                map.put("description", room.getDescriptionText());
            }
            // A preset _id lets the caller choose the room id. createDirectRoom passes the hashed
            // pair id this way.
            if (!TextUtils.isEmpty(room.getIdValue())) {
                map.put("_id", room.getIdValue());
            }
        }

        if (!TextUtils.isEmpty(invitee)) {
            map.put("invitee", invitee);
        }
        // Both flags are always sent, false included.
        map.put("systemMessage", systemMessage);
        map.put("invitationRequired", invitationRequired);
        map.put("roomType", "direct");
        // The parameter JSON is built only when debug is on.
        if (IMKit.isDebug()) {
            Log.d("IMKit", "createAndJoinRoom with a invitee params =" + toJson(map));
        }
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        // saveRoom stores the room the server returns, not the room passed in.
        roomApi.createAndJoinRoom(map).enqueue(new RestCallback<ChatRoom>() {
            private void saveRoom(ChatRoom resultRoom, Realm realm) {
                try {
                    postProcessRoom(realm, resultRoom, 0);
                    realm.copyToRealmOrUpdate(resultRoom);
                } catch (Exception e) {
                    Log.e("IMKit", "handle create and join room result", e);
                }
            }
            @Override
            public void onSuccess(final ChatRoom resultRoom) {
                // A null room is logged and nothing is stored.
                if (resultRoom == null) {
                    Log.e("IMKit", "null result");
                    return;
                }
                // The transaction uses the realm for the thread that delivers this callback.
                getRealm().executeTransaction((realm->{saveRoom(resultRoom, realm);}));
            }
        }.setNext(callback));
    }

    /**
     * badge count
     *
     * @return badge count
     */
    public int getBadgeCount() {
        return this.badgeCount;
    }

    /**
     * get user profile of myself
     *
     * @return user profile of current session
     */
    public UserProfile getCurrentClient() {
        return currentClient;
    }

    /**
     * Every time the client is set, a crash record still stored in preferences is reported again.
     * The record is removed only once a report goes through, so it is retried until then. Requires
     * the context from init.
     */
    public void setCurrentClient(final UserProfile client) {
        this.currentClient = client;
        final SharedPreferences prefs = context.getSharedPreferences("imkit", Context.MODE_PRIVATE);
        // report a crash that was stored but not reported yet
        if (prefs != null && prefs.contains("crash_message")) {
            // Missing fields default to "" and 0. A null client still triggers the report, but
            // without a client id.
            reportUncaughtException(prefs.getString("crash_fileName", ""), prefs.getInt("crash_lineNumber", 0),
                    prefs.getString("crash_message", "no crash log"));
        }
    }

    /**
     * unique ID of the app install on a device
     *
     * @return unique ID of the install
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * get direct room id with an user, only usable when current client is not nil
     *
     * @param userId id of user
     * @return the corresponded room id
     */
    public String getDirectRoomId(String userId) {
        if (this.getCurrentClient() == null || TextUtils.isEmpty(getCurrentClient().readUserId())) {
            throw new IllegalStateException("null current client or empty current client id");
        }
        // Throws only through the check above. For example, current id "Bob" and userId "alice"
        // give the same room id as "alice" and "bob".
        return IMKit.generateDirectRoomId(this.getCurrentClient().readUserId(), userId);
    }

    /**
     * Without a live listener the invitation is dropped entirely, and the room is not updated
     * either. The listener is notified before the room is stored.
     */
    public void onInvitationEvent(final JSONObject bundle) {
        try {
            if (this.invitationListener == null) {
                return;
            }
            final ConnectionListener mOnInvitation = this.invitationListener.get();
            if (mOnInvitation == null) {
                return;
            }

            // The invitation is parsed again from the bundle's string form.
            final Invitation invitation = Invitation.fromJson(bundle.toString());
            mOnInvitation.onMessage(invitation);

            getRealm().executeTransaction((realm->{processInvitation(invitation, realm);}));
        } catch (Exception e) {
            // Any failure, including one thrown by the listener, is logged, and then the room is
            // not updated.
            Log.e("IMKit", "onInvitationEvent", e);
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * The folder key is "folder_" followed by the current epoch milliseconds, so two folders
     * created in the same millisecond share a key. The whole folder list is sent, existing folders
     * first and the new one last. Room membership follows through FolderCreateCallback.
     */
    public void createRoomFolder(final String folderName, final List<ChatRoom> rooms, final RestCallback<List<JsonObject>> listener) {
        try {
            final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, getUrl());
            final String folderKey = "folder_" + System.currentTimeMillis();
            final JSONArray jsonArray = new JSONArray();
            // Existing folders come from PrefHelper's cached list, so it should be current before
            // this runs. loadFolderPreferences refreshes it.
            for (final TokenStore tokenStore : PrefHelper.getFolders()) {
                final JSONObject folderJson = new JSONObject();
                folderJson.put("key", tokenStore.getLabel());
                folderJson.put("name", tokenStore.getSummary());
                jsonArray.put(folderJson);
            }
            final JSONObject newFolder = new JSONObject();
            newFolder.put("key", folderKey);
            newFolder.put("name", folderName);
            jsonArray.put(newFolder);
            // The children body is built now but held back until the folder list request succeeds.
            final JSONObject children = new JSONObject();
            final JSONArray childrenArray = new JSONArray();
            // rooms must not be null. An empty list gives an empty children array.
            for (final ChatRoom room : rooms) {
                final JSONObject child = new JSONObject();
                child.put("id", room.getIdValue());
                child.put("type", "room");
                childrenArray.put(child);
            }
            children.put("children", childrenArray);
            chatApi.updateFolderMeta(jsonArray).enqueue(new FolderCreateCallback(this, rooms, chatApi, folderKey, children, listener));
        } catch (JSONException e) {
            // A JSON error sends no request, and the listener hears nothing.
            Log.e("IMKit", "createFolder", e);
        }
    }

    public void createDirectRoom(String userId, RestCallback<ChatRoom> callback) {
        // getDirectRoomId throws when no current client is loaded, before any request is made.
        final ChatRoom room = new ChatRoom();
        room.assignRoomId(getDirectRoomId(userId));
        // The hashed id goes as _id and the user as invitee, with systemMessage and
        // invitationRequired both false.
        createRoom(room, userId, false, false, callback);
    }

    /**
     * The folder helpers read PrefHelper.getFolders, so after changing the server side they all
     * come back through this reload.
     */
    public void loadFolderPreferences(final RestCallback<List<JsonObject>> listener) {
        logDebug("IMKit", "loadMyPref");
        ServiceGenerator.createService(ChatApi.class, getUrl()).getPrefs().enqueue(new RestCallback() {
            @Override
            public void onSuccess(final Object o) {
                // The raw result is cast to List and parsed by PrefHelper.parseFolders, whose
                // folders the other folder helpers later read through getFolders.
                PrefHelper.parseFolders((List)o);
            }
        }.setNext(listener));
    }

    /**
     * get my invitations
     *
     * @param callback
     */
    public void getInvitations(final RestCallback<PagedResult<Invitation>> callback) {
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        sendBroadcast("com.garrivex.sdk.BROADCAST_GET_INVITATIONS", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});
        // Nothing is stored locally. The result only reaches the log, the broadcasts and the
        // chained callback.
        roomApi.getInvitations().enqueue(new RestCallback() {
            @Override
            public void onFailure(final Call call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_INVITATIONS", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }
            @Override
            public void onSuccess(final Object response) {
                // The raw callback gets Object, so the result is cast to the page type here.
                final PagedResult<Invitation> result = (PagedResult<Invitation>) response;
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_INVITATIONS", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                // In debug mode even a null result is logged; otherwise a null result ends here.
                if (debug) {
                    Log.d("IMKit", "my invitations = " + result);
                } else if (result == null) {
                    return;
                } else {
                    Log.d("IMKit", "my invitations count " + result.getTotalCount());
                }
            }
        }.setNext(callback));
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Only rooms already stored locally are updated, with local status 1. Quitted rooms that were
     * never stored are not added.
     */
    public void getQuittedRooms(int from, int size, boolean publicOnly, RestCallback<PagedResult<ChatRoom>> listener) {
        logDebug("IMKit", "getQuittedRooms");
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        if (roomApi == null) {
            Log.e("IMKit", "null service");
            if (listener != null) {
                listener.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        sendBroadcast("com.garrivex.sdk.BROADCAST_GET_QUITTED_ROOMS", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});
        roomApi.getQuittedRooms(from, size).enqueue(new RestCallback<PagedResult<ChatRoom>>() {
            private void processResult(PagedResult<ChatRoom> result, Realm realm) {
                try {
                    for (final ChatRoom room : result.getData()) {
                        // Only a stored room with the same roomId lets the server copy through.
                        final boolean empty = realm.where(ChatRoom.class).equalTo("roomId", room.getIdValue()).findAll().isEmpty();
                        if (!empty) {
                            // postProcessRoom runs on the server copy, which then overwrites the
                            // stored room.
                            postProcessRoom(realm, room, 1);
                            realm.copyToRealmOrUpdate(room);
                        }
                    }
                } catch (Exception e) {
                    Log.e("IMKit", "process result quitted rooms", e);
                }
            }
            @Override
            public void onFailure(final Call<ApiResponse<PagedResult<ChatRoom>>> call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_QUITTED_ROOMS", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }

            @Override
            public void onSuccess(final PagedResult<ChatRoom> result) {
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_QUITTED_ROOMS", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                // A null data list still sends Finish, but stores nothing.
                if (result.getData() == null) {
                    Log.e("IMKit", "null data");
                    return;
                }
                getRealm().executeTransaction((realm -> {processResult(result, realm);}));
            }
        }.setNext(listener));
    }

    public Context getContext() {
        return context;
    }

    public void getBadge(final RestCallback<Badge> listener) {
        logDebug("IMKit", "getBadge");
        // Start is broadcast before the service check. A null service then reports only to the
        // listener, with no Error broadcast.
        sendBroadcast("com.garrivex.sdk.BROADCAST_GET_BADGES", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});
        final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, this.getUrl());
        if (chatApi == null) {
            Log.e("IMKit", "null service");
            if (listener != null) {
                listener.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        chatApi.getBadge().enqueue(new RestCallback() {
            @Override
            public void onFailure(Call call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_BADGES", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }

            @Override
            public void onSuccess(Object response) {
                final Badge badge = (Badge) response;
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_BADGES", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                // The server value replaces the local count outright rather than adding to it, and
                // setBadge broadcasts it.
                logDebug("IMKit", "badge=" + badge.getBadge());
                setBadge(badge.getBadge());
            }
        }.setNext(listener));
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public long getLastSyncTime() {
        // Reads the socket manager's last ping time, so this sync time is the time of the last
        // ping.
        return this.socketManager.lastPingTime;
    }

    /**
     * post a received message event on main thread
     *
     * @param bundle
     */
    public void scheduleMessageEvent(final JSONObject bundle) {
        // A zero delay still queues the work behind what is already posted on the main looper; it
        // does not run inline.
        this.mainHandler.postDelayed(() -> processMessage(bundle), 0L);
    }

    private void processMessage(JSONObject arguments) {
        processReceivedMessage(arguments);
    }

    /**
     * Public and final, so a caller can process a message at once on the current thread instead of
     * through the main-thread post.
     */
    public final void processReceivedMessage(final JSONObject arguments) {
        // The whole message is handled in one transaction. On the main thread this uses the cached
        // realm.
        this.getRealm().executeTransaction((realm -> {handleReceivedMessage(arguments, realm);}));
    }

    public void getRoom(final String roomId, RestCallback<ChatRoom> callback) {
        logDebug("IMKit", "getRoom: " + roomId);

        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        if (roomApi == null) {
            Log.e("IMKit", "null service");
            if (callback != null) {
                callback.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_INFO", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});
        roomApi.getRoom(roomId).enqueue(new RestCallback<ChatRoom>() {
            private void saveRoom(ChatRoom result, Realm realm) {
                try {
                    // The room gets local status 0 and is normalized before it overwrites the
                    // stored copy.
                    postProcessRoom(realm, result, 0);
                    realm.copyToRealmOrUpdate(result);
                    logDebug("IMKit", "upsert room: " + result.getIdValue());
                } catch (Exception e) {
                    Log.e("IMKit", "process result room", e);
                }
            }
            @Override
            public void onFailure(final Call<ApiResponse<ChatRoom>> call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_INFO", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }
            @Override
            public void onSuccess(final ChatRoom chatRoom) {
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_INFO", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                // A null room still sends Finish, but stores nothing.
                if (chatRoom == null) {
                    Log.e("IMKit", "null result");
                    return;
                }
                getRealm().executeTransaction((realm -> {saveRoom(chatRoom, realm);}));
            }
        }.setNext(callback));
    }

    public void getRooms(final int skip, final int limit, final boolean publicOnly, RestCallback<PagedResult<ChatRoom>> callback) {
        logDebug("IMKit", "getRooms offset=" + skip + " limit=" + limit);
        JSONObject query = new JSONObject();
        try {
            if (currentClient != null) {
                query.put("members", currentClient.readUserId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        if (roomApi == null) {
            Log.e("IMKit", "null service");
            if (callback != null) {
                callback.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOMS", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});

        roomApi.getRooms(skip, limit).enqueue(new RestCallback<PagedResult<ChatRoom>>() {
            // Rooms are normalized and stored one at a time. An exception stops at that room, and
            // the earlier rooms still commit with the transaction.
            private void saveRooms(PagedResult<ChatRoom> result, Realm realm) {
                try {
                    for (final ChatRoom room : result.getData()) {
                        postProcessRoom(realm, room, 0);
                        logDebug("IMKit", "upsert room: " + room.getIdValue());
                        realm.copyToRealmOrUpdate(room);
                    }
                } catch (Exception e) {
                    Log.e("IMKit", "process result rooms", e);
                }
            }

            @Override
            public void onFailure(final Call<ApiResponse<PagedResult<ChatRoom>>> call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOMS", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }

            @Override
            public void onSuccess(final PagedResult<ChatRoom> result) {
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOMS", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                // A null data list still sends Finish, but stores nothing.
                if (result.getData() == null) {
                    Log.e("IMKit", "null data");
                    return;
                }
                getRealm().executeTransaction((realm -> {saveRooms(result, realm);}));
            }
        }.setNext(callback));
    }

    /**
     * The main-thread handler that all deferred socket events and toasts go through.
     */
    public Handler getHandler() {
        return this.mainHandler;
    }

    /**
     * retrieve a connection listener
     *
     * @return a connection listener
     */
    public SessionListener getConnectionListener() {
        if (this.connectionListener != null) {
            return this.connectionListener.get();
        }
        return null;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * True only when this message removes the current user. For leaveRoom, the sender must be the
     * current user (case-sensitive match). For deleteMember, the extra JSON is read from a
     * "member" object's "_id" (case-insensitive match), or else from each entry of a "members"
     * array (case-sensitive match). Without a current client id the result is always false.
     */
    public final boolean isMemberEvent(final MessagePacket messagePacket) {
        if (getCurrentClient() == null || TextUtils.isEmpty(getCurrentClient().readUserId())) {
            return false;
        }
        if (messagePacket.getMessageTypeOrDefault().equalsIgnoreCase("leaveRoom")) {
            // For leaveRoom, the sender must be non-null. Otherwise the call throws to the caller,
            // outside the JSON catch below.
            return messagePacket.getSender().readUserId().equals(getCurrentClient().readUserId());
        } else if (messagePacket.getMessageTypeOrDefault().equalsIgnoreCase("deleteMember")) {
            try {
                // A null extra is parsed as "", which throws JSONException and leads to false.
                final String obj = (messagePacket.getExtraStr() == null) ? "" : messagePacket.getExtraStr();
                // The extra is parsed twice, once per lookup. optJSONObject and optJSONArray
                // return null for a missing key or a value of the wrong type.
                final JSONObject extraMessage = new JSONObject(obj).optJSONObject("member");
                final JSONArray deletedMembers = new JSONObject(obj).optJSONArray("members");
                // The single-member form wins. When "member" has an _id, the "members" array is
                // never checked, even when the ids differ.
                if (extraMessage != null && extraMessage.has("_id")) {
                    return getCurrentClient().readUserId().equalsIgnoreCase(extraMessage.getString("_id"));
                } else if (deletedMembers != null && deletedMembers.length() != 0) {
                    for (int i = 0; i < deletedMembers.length(); ++i) {
                        // getJSONObject throws for an entry that is not an object, which ends the
                        // scan with false through the catch.
                        final JSONObject member = deletedMembers.getJSONObject(i);
                        if (member.has("_id") && getCurrentClient().readUserId().equals(member.getString("_id"))) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse errors print a stack trace and fall through to false.
                e.printStackTrace();
            }
        }
        return false;
    }

    public ErrorListener getErrorListener() {
        ErrorListener errorListener = null;
        if (this.errorListener != null) {
            errorListener = this.errorListener.get();
        }
        return errorListener;
    }

    /**
     * A null or empty tag falls back to "IMKit".
     */
    public String getLogTag() {
        if (logTag == null || logTag.isEmpty()) {
            return "IMKit";
        }
        return this.logTag;

    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public ChatRoom findRoomById(final String id) {
        // Returns an object managed by the calling thread's realm. Off the main thread that realm
        // is a new instance.
        return this.getRealm().where(ChatRoom.class).equalTo("roomId", id).findFirst();
    }

    public List<String> getImageMenu() {
        return imageMenu;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void loadCurrentClient(final RestCallback<UserProfile> callback) {
        logDebug("IMKit", "loadCurrentClient");
        final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, getUrl());
        if (chatApi == null) {
            Log.e("IMKit", "null service");
            if (callback != null) {
                callback.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        chatApi.getMe().enqueue(new RestCallback<UserProfile>() {
            @Override
            public void onSuccess(final UserProfile result) {
                // setCurrentClient runs first, which also retries any stored crash report, and
                // then the profile is stored.
                setCurrentClient(result);
                getRealm().executeTransaction((realm -> {
                    try {
                        realm.copyToRealmOrUpdate(result);
                    } catch (Exception e) {
                        Log.e("IMKit", "handle load current client", e);
                    }
                }));
            }
        }.setNext(callback));
    }

    /**
     * Removes a room by sending the folder's full room list without it. The listener hears back
     * only through the reload after success.
     */
    public void moveRoomToFolder(final TokenStore folder, final String roomId, final RestCallback<List<JsonObject>> listener) {
        try {
            final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, this.getUrl());
            final JSONObject body = new JSONObject();
            final JSONArray children = new JSONArray();
            // Entries are kept in their order. If roomId is not in the folder, the full list is
            // sent unchanged.
            for (final TokenStore.Entry key : folder.getTokens()) {
                if (!key.getKey().equals(roomId)) {
                    final JSONObject child = new JSONObject();
                    child.put("id", key.getKey());
                    child.put("type", "room");
                    children.put(child);
                }
            }
            body.put("children", children);
            chatApi.updateFolderPref(folder.getLabel(), body).enqueue(new RestCallback() {
                @Override
                public void onSuccess(final Object o) {
                    loadFolderPreferences(listener);
                }
            });
        } catch (JSONException e) {
            Log.e("IMKit", "createFolder", e);
        }
    }

    public List<String> getDefaultMenu() {
        return defaultMenu;
    }

    public List<String> getStickerMenu() {
        return stickerMenu;
    }

    public List<String> getTextMenu() {
        return textMenu;
    }

    public List<String> getVideoMenu() {
        return videoMenu;
    }

    public ChatMode getMode() {
        return chatMode;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Activity getActivity() {
        return null;
    }

    /**
     * The server returns the updated profile. It becomes the current client before the room is
     * reprocessed, so postProcessRoom reads the new mute list.
     */
    public void muteRoom(final String roomId, RestCallback<UserProfile> callback) {
        logDebug("IMKit", "muteRoom: " + roomId);
        final ChatApi service = ServiceGenerator.createService(ChatApi.class, getUrl());
        service.muteRoom(roomId).enqueue((new RestCallback<UserProfile>() {
            private void saveMute(UserProfile result, String roomId, Realm realm) {
                try {
                    // The profile is stored before the room lookup, inside the same transaction,
                    // so the stored user and the room's muted flag agree.
                    realm.copyToRealmOrUpdate(result);
                    final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", roomId).findFirst();
                    if (room != null) {
                        postProcessRoom(realm, room, 0);
                        realm.copyToRealmOrUpdate(room);
                        logDebug("IMKit", "upsert room: " + room.getIdValue());
                    }
                } catch (Exception e) {
                    Log.e("IMKit", "handle mute room result", e);
                }
            }
            @Override
            public void onSuccess(final UserProfile result) {
                setCurrentClient(result);
                getRealm().executeTransaction((realm -> {saveMute(result, roomId, realm);}));
            }
        }).setNext(callback));
    }

    /**
     * Without a live listener the event is dropped. The room is updated only when the payload has
     * a "room" key.
     */
    public void onCancelInvitationEvent(final JSONObject args) {
        try {
            if (this.invitationListener == null) {
                return;
            }
            final ConnectionListener mOnInvitation = this.invitationListener.get();
            if (mOnInvitation == null) {
                return;
            }
            // onStart is called on every cancel event, even when the payload has no room.
            mOnInvitation.onStart();
            if (args.has("room")) {
                getRealm().executeTransaction((realm -> {
                    processCancelInvitation(args, realm);
                }));
            }
        } catch (Exception e) {
            Log.e("IMKit", "onCancelInvitationEvent", e);
        }
    }

    /**
     * post a room event on main thread with a delay of 0.3 second
     *
     * @param bundle
     */
    public void scheduleRoomEvent(final JSONObject bundle) {
        // A 300 ms delay. Room events posted close together still run in posting order.
        this.mainHandler.postDelayed(() -> {
            this.onRoomEvent(bundle);
        }, 300);
    }

    public IMKit setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
        return this;
    }

    /**
     * The room named in the event gets local status 1, the same mark used for a room the user has
     * left.
     */
    private void processCancelInvitation(final JSONObject bundle, final Realm realm) {
        try {
            // getString throws when "room" is not a string, and the catch logs it.
            final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", bundle.getString("room")).findFirst();
            if (room != null) {
                postProcessRoom(realm, room, 1);
                realm.copyToRealmOrUpdate(room);
            }
        } catch (Exception e) {
            Log.e("IMKit", "process result cancel invitation", e);
        }
    }

    /**
     * pass a typing event of another client to the typing listener, with a delay of 0.3 second
     *
     * @param message
     * @param clientId id of the typing client
     * @param roomId
     */
    public void notifyTypingEvent(final String message, final String clientId, final String roomId) {
        // The user's own typing is dropped by a case-insensitive id match. clientId must not be
        // null.
        if (this.getCurrentClient() != null && clientId.equalsIgnoreCase(this.getCurrentClient().readUserId())) {
            return;
        }
        if (this.typingListener == null) {
            return;
        }
        // The listener is captured now, so the delayed runnable keeps it strongly reachable for
        // those 300 ms.
        final TypingCallback typingListener = this.typingListener.get();
        if (typingListener == null) {
            return;
        }
        this.mainHandler.postDelayed(() -> this.onTypingEvent(clientId, typingListener, roomId, message), 300L);
    }

    private void onRoomEvent(final JSONObject bundle) {
        // Each room event runs in its own transaction on the main-thread realm.
        this.getRealm().executeTransaction((realm -> {handleRoomEvent(bundle, realm);}));
    }

    private void handleRoomEvent(final JSONObject args, final Realm realm) {
        try {
            logDebug("IMKit", "[socket] onRoomEvent:" + args.toString());
            // The room comes entirely from the event JSON, and copyToRealmOrUpdate replaces the
            // stored room with it.
            final ChatRoom room = ChatRoom.fromJson(args.toString());
            if (room == null) {
                Log.e("IMKit", "failed to parse room from json");
                return;
            }
            logDebug("IMKit", "[socket] mOnRoomEvent] => postProcessRoom " + room.getIdValue());
            postProcessRoom(realm, room, 0);
            realm.copyToRealmOrUpdate(room);
            logDebug("IMKit", "upsert room: " + room.getIdValue());
        } catch (Exception e) {
            Log.e("IMKit", "[socket] mOnRoomEvent", e);
        }
    }

    /**
     * Same as initWithKey with no key, so the database is not encrypted.
     */
    public IMKit init(Context context) {
        return initWithKey(context, null);
    }

    /**
     * Initialization order: unsubscribe the old push registration, disconnect the socket, clear
     * the session token, then set up Firebase and open storage. A later setToken starts the
     * session again. The key may be null, which gives an unencrypted database.
     */
    public IMKit initWithKey(final Context context, final byte[] key) {
        Log.i("IMKit", "init");

        // Only the application context is kept, so an Activity passed here is not retained.
        this.context = context.getApplicationContext();
        // This runs before the token is cleared, so it still uses the previous session's token and
        // device id. On a first start both are empty and the call returns without a request.
        unsubscribeFcm(null);
        disconnect();
        // Because the token is now empty, the registerFcmToken call inside setToken returns early
        // and sends no request.
        setToken("");
        try {
            // Firebase is optional. When its classes are absent, push setup is skipped and init
            // carries on without FCM.
            if (isClassLoaded("com.google.firebase.FirebaseApp") && isClassLoaded("com.google.firebase.messaging.FirebaseMessaging")) {
                FirebaseApp.initializeApp(context);
                // The token arrives asynchronously. onFcmTokenRefreshed stores it and registers it
                // only once a session token and device id exist.
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(refreshedToken -> {
                    onFcmTokenRefreshed(refreshedToken);
                });
            } else {
                Log.w("IMKit", "FCM is not loaded");
            }
        } catch (Exception e) {
            // Any Firebase failure is logged, and init carries on to the database setup.
            Log.e("IMKit", "init", e);
        }
        final File file = new File(this.context.getFilesDir(), "imkit-realm");

        // A plain file at this path is replaced with a directory, because the database is
        // configured to live inside it.
        if (file.exists() && !file.isDirectory()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        // Realm.init must run before the configuration is built and before any instance is opened.
        Realm.init(this.context);
        // deleteRealmIfMigrationNeeded makes a schema version change drop the local database
        // instead of migrating it. allowWritesOnUiThread permits the executeTransaction calls made
        // on the main thread.
        final RealmConfiguration.Builder realmBuilder = new RealmConfiguration.Builder()
                .directory(file)
                .name("imkit.realm")
                .modules(new IMRealmSchema())
                .schemaVersion(22L)
                .deleteRealmIfMigrationNeeded()
                .allowWritesOnUiThread(true);
        // With no key the stored hash becomes "", so switching between a key and no key also
        // triggers the delete below.
        String dbEncryptionKeyHash = "";
        if (key != null) {
            // The Realm key buffer is always 64 bytes. A shorter key fills only the front and the
            // remaining bytes stay zero; a longer key is cut to its first 64 bytes. For example, a
            // 32-byte key occupies bytes 0..31 and bytes 32..63 are left at zero.
            final byte[] realmEncryptionKey = new byte[64];
            System.arraycopy(key, 0, realmEncryptionKey, 0, Math.min(key.length, 64));
            realmBuilder.encryptionKey(realmEncryptionKey);
            // The hash is taken over the key exactly as passed, not over the padded buffer. Two
            // keys that share their first 64 bytes but differ in length therefore still count as a
            // key change below.
            dbEncryptionKeyHash = md5Hex(key);
        }
        final SharedPreferences prefs = this.context.getSharedPreferences("imkit", Context.MODE_PRIVATE);
        // A second init closes the cached main-thread instance, which has the old configuration.
        if (this.realm != null) {
            this.realm.close();
            this.realm = null;
        }

        // a database written with another encryption key cannot be opened, so drop it
        if (!dbEncryptionKeyHash.contentEquals(prefs.getString("dbEncryptionKeyHash", ""))) {
            // The cached instance was closed above, so no open main-thread instance holds the
            // files being deleted.
            deleteRealmDB(this.context);
        }

        // The hash is written with commit, which is synchronous, so it is on disk before the
        // database is opened with the new configuration.
        prefs.edit().putString("dbEncryptionKeyHash", dbEncryptionKeyHash).commit();
        // Built only after a possible delete; getRealm then opens the database with it.
        this.mRealmConfiguration = realmBuilder.build();
        // Opens the Realm during init. When init runs on the main thread, this becomes the cached
        // main-thread instance.
        getRealm();

        // The ready callback is posted rather than called directly, so it runs after init has
        // returned on the main looper.
        this.mainHandler.post(() -> {
            notifyListener();
        });
        return this;
    }

    /**
     * Normalizes a room before it is stored. It sets the given local status, the owner id, the
     * reprocessed last message and the sort timestamp. It stamps each member property with the
     * room id and copies the pending count, the hidden flag and the mute state. It also derives
     * the draft text. Any exception is logged and the room is left partly updated.
     */
    public final void postProcessRoom(Realm realm, ChatRoom room, int localStatus) {
        if (room == null) {
            return;
        }
        // Log.d is called directly, so this line does not depend on the debug flag.
        Log.d("IMKit", "postProcessRoom: " + room.getIdValue());
        try {
            // The room's server preferences are applied first, before the local status and the
            // fields below are set.
            room.applyServerInfo();
            room.setLocalStatusValue(localStatus);
            String draftText = "";
            // The owner id is "" when no current client is loaded.
            room.assignUser(currentClient != null ? currentClient.readUserId() : "");
            MessagePacket lastMessage = room.getLastMessageValue();
            if (lastMessage != null) {
                // The last message is stored through processFetchedMessage under this room's id,
                // and the returned copy replaces it on the room.
                lastMessage = MessageUtil.processFetchedMessage(realm, lastMessage, room.getIdValue());
                room.setLastMessageWithTime(lastMessage);
                // A room's timestamp is its last message's time, or its creation time when it has
                // no last message.
                room.assignTimestamp(lastMessage.getMessageTimeValue());
            } else {
                room.assignTimestamp(room.getCreatedAt());
            }

            final RealmList<Membership> memberStatesList = (RealmList<Membership>) room.getMemberPropertiesList();
            if (memberStatesList != null && memberStatesList.size() != 0) {
                for (final Membership property : memberStatesList) {
                    property.assignNote(room.getIdValue());
                }
                // This write needs an open transaction. Every caller in this class runs
                // postProcessRoom inside one.
                realm.insertOrUpdate(memberStatesList);
            }
            // The pending count is filled from the priority that PrefHelper stores for this room
            // id.
            room.assignPendingCount(PrefHelper.getRoomPriority(context, room.getIdValue()));
            // The hidden flag is filled from the locally stored hidden flag for this room id.
            room.setHidden(PrefHelper.isRoomHidden(context, room.getIdValue()));

            boolean isMuted = false;
            final String id = room.getIdValue();
            // The muted flag is recomputed on every call, so it always follows the current
            // client's mute list.
            if (currentClient != null && currentClient.readMutes() != null && currentClient.readMutes().size() != 0) {
                for (final StringValue each : currentClient.readMutes()) {
                    // Room ids are compared with the current client's mutes without regard to
                    // case. With no current client, or an empty mute list, the room is always
                    // unmuted.
                    if (each.getValue().equalsIgnoreCase(id)) {
                        isMuted = true;
                        break;
                    }
                }
            }
            if (isMuted) {
                room.setMutedFlag(true);
            } else {
                room.setMutedFlag(false);
            }

            if (!TextUtils.isEmpty(room.getNameValue())) {
                draftText = room.getNameValue();
            } else {
                // Without a room name, the draft text is the other members' nicknames joined by ",
                // ". For example, members me, "Ann" and "Ben" give "Ann, Ben".
                final StringBuilder stringBuilder = new StringBuilder();
                if (room.getMembersList() == null) {
                    // These returns leave the draft text as it was; it is not cleared.
                    return;
                }
                if (!TextUtils.isEmpty(room.getNameValue())) {
                    return;
                }
                for (final UserProfile client : room.getMembersList()) {
                    // The current user and members with empty nicknames are skipped only when a
                    // current client is set. Without one, every nickname is appended, empty ones
                    // included.
                    if (currentClient != null && (client.readUserId().contentEquals(currentClient.readUserId()) || TextUtils.isEmpty(client.readNickname()))) {
                        continue;
                    }
                    stringBuilder.append(client.readNickname());
                    stringBuilder.append(", ");
                }
                // A length of 2 or less means nothing but one trailing separator, or nothing at
                // all, so no draft text is written.
                if (stringBuilder.length() <= 2) {
                    return;
                }
                // Drops the trailing ", ". For example, "Ann, Ben, " (10 chars) becomes "Ann,
                // Ben".
                stringBuilder.setLength(stringBuilder.length() - 2);
                draftText = stringBuilder.toString();
            }
            room.assignDraftText(draftText);
        } catch (Exception e) {
            Log.e("IMKit", "postProcessRoom", e);
        }
    }

    /**
     * register a message listener
     *
     * @param typingListener message listener
     */
    public void setTypingListener(final TypingCallback typingListener) {
        // Clearing the listener also cancels typing events already posted, because onTypingEvent
        // checks this field when it runs.
        if (typingListener == null) {
            this.typingListener = null;
        } else {
            this.typingListener = new WeakReference<>(typingListener);
        }
    }

    /**
     * register a connection listener
     *
     * @param connectionListener connectionListener
     */
    public void setConnectionListener(final SessionListener connectionListener) {
        // The ready callback posted by initWithKey reads this reference when it runs, so a
        // listener set before init is told.
        if (connectionListener == null) {
            this.connectionListener = null;
        } else {
            this.connectionListener = new WeakReference<>(connectionListener);
        }
    }

    /**
     * clear local cached data
     */
    public void clearLocalData() {
        // getRealm throws when init has not run, before this null check is reached.
        final Realm realm = this.getRealm();
        if (realm == null) {
            Log.e("IMKit", "realm is not ready");
            return;
        }
        // Every stored object is deleted in one transaction.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        // The two in-memory caches are emptied too, so they match the empty database.
        MessageUtil.dateSectionKeys.clear();
        RoomSearchCache.clear();
    }

    @SuppressWarnings("UnusedReturnValue")
    public MessagePacket presendMessage(MessagePacket messagePacket) {
        logDebug("IMKit", "presendMessage: " + messagePacket);
        try {
            final Random mSecureRandom = new SecureRandom();
            // The temporary id is the current milliseconds followed by a random value in
            // -9999..9999, which may carry a minus sign. For example, 123456 and -42 give
            // "123456-42". Such ids are not 24 characters long, so the send paths never treat them
            // as server ids.
            messagePacket.setMessageId("" + System.currentTimeMillis() + (mSecureRandom.nextInt() % 10000));
            // The time is pushed 86400000 ms (24 h) ahead so the pending message sorts after every
            // received message until the server copy replaces it.
            messagePacket.setMessageTime(System.currentTimeMillis() + 86400000L);
            // Retries 11 is the "still sending" mark that fetchMessagesIfNeed checks. Failure
            // paths set 99.
            messagePacket.setRetries(11);
            // A null current client leaves the sender null.
            messagePacket.setSender(this.getCurrentClient());
            // The managed copy returned by copyToRealmOrUpdate replaces the argument. The caller
            // gets the stored object on success and the unmanaged argument when an exception is
            // caught.
            getRealm().beginTransaction();
            messagePacket = getRealm().copyToRealmOrUpdate(messagePacket);
            getRealm().commitTransaction();
        } catch (Exception e) {
            Log.e("IMKit", "presendMessage", e);
        }
        return messagePacket;
    }

    /**
     * Sends or updates one message. The room must already be stored locally. Encrypted rooms send
     * only messageType "encrypted" and the encrypted payload. Other rooms send the whole packet as
     * a map. Whether the request fails or cannot be built, the stored message is marked with
     * retries 99.
     */
    public void sendMessage(final MessagePacket messagePacket) {
        logDebug("IMKit", "sendMessage");
        try {
            final ChatRoom room = this.getRealm().where(ChatRoom.class).equalTo("roomId", messagePacket.getRoom()).findFirst();
            if (room == null) {
                throw new Exception("room not found");
            }
            final String messageId = messagePacket.getMessageId();
            final Map<String, Object> jsonData;
            if (room.isEncryptedFlag()) {
                final Map<String, Object> encryptedData = new HashMap<>();
                encryptedData.put("messageType", "encrypted");
                // encryptMessage serializes the whole packet, so no other packet field is sent in
                // the clear.
                encryptedData.put("message", this.encryptMessage(room, messagePacket));
                jsonData = encryptedData;
            } else {
                // The plain payload is the packet's toString parsed as JSON into a map, so
                // toString must produce JSON.
                jsonData = new Gson().fromJson(messagePacket.toString(), HashMap.class);
            }
            // A 24-character id belongs to a message the server already has, so it is sent as
            // "_id" and the server updates that message instead of creating a new one.
            if (!TextUtils.isEmpty(messageId) && messageId.length() == 24) {
                logDebug("IMKit", "send update message, id = " + messagePacket.getMessageId());
                jsonData.put("_id", messagePacket.getMessageId());
            }
            // The local thumbnail path is captured now and copied onto the stored server copy in
            // saveMessage.
            final String localThumbnail = messagePacket.getLocalThumbnail();

            final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
            roomApi.sendMessage(messagePacket.getRoom(), jsonData).enqueue(new RestCallback<MessagePacket>() {
                private void saveMessage(MessagePacket result, String localThumbnail, String messageId, Realm realm) {
                    try {
                        // The server's copy is stored under the room id it names, and its id may
                        // differ from the local one.
                        final MessagePacket cached = MessageUtil.processFetchedMessage(realm, result, result.getRoom());
                        if (!TextUtils.isEmpty(localThumbnail)) {
                            cached.setLocalThumbnail(localThumbnail);
                        }
                        logDebug("IMKit", "Message upserted " + cached.getMessageId());
                        // A temporary local id (not 24 characters) is never the server's id, so
                        // the stored server copy replaces it.
                        if (messageId.length() != 24 && realm.where(MessagePacket.class).equalTo("messageId", messageId).findAll().deleteAllFromRealm()) {
                            logDebug("IMKit", "deleted from realm: " + messageId);
                        }
                        final Intent intent = new Intent();
                        intent.setAction("com.garrivex.sdk.MESSAGE_SENT");
                        // The sent broadcast is limited to this app's package and carries the
                        // stored message id, type and room.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("messageId", cached.getMessageId());
                        intent.putExtra("messageType", cached.getMessageTypeOrDefault());
                        if (cached.getSender() != null) {
                            intent.putExtra("senderId", cached.getSender().readUserId());
                            intent.putExtra("sender", cached.getSender().readNickname());
                        }
                        intent.putExtra("roomId", cached.getRoom());

                        final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", cached.getRoom()).findFirst();
                        // Receiver extras are added only for two-member rooms. They name the
                        // member who is not the current user.
                        if (room != null && room.getMembersList().size() == 2) {
                            for (final UserProfile client : room.getMembersList()) {
                                // Without a current client both members pass, so the member
                                // iterated last supplies the receiver extras. With one, only the
                                // other member does.
                                if (currentClient == null || !client.readUserId().equalsIgnoreCase(currentClient.readUserId())) {
                                    intent.putExtra("receiverId", client.readUserId());
                                    intent.putExtra("receiver", client.readNickname());
                                }
                            }
                        }
                        context.sendBroadcast(intent);
                        logDebug("IMKit", "broadcast message sent: " + intent.getExtras());
                    } catch (Exception e) {
                        Log.e("IMKit", "handle send message response", e);
                    }
                }
                @Override
                public void onSuccess(final MessagePacket result) {
                    // A null result is only logged. saveMessage then throws inside its try, logs
                    // the error and sends no broadcast.
                    if (result == null) {
                        Log.e("IMKit", "null result");
                    }
                    getRealm().executeTransaction((realm -> {saveMessage(result, localThumbnail, messageId, realm);}));
                }
                @Override
                public void onFailure(final Call<ApiResponse<MessagePacket>> call, final Throwable t) {
                    Log.e("IMKit", "sendMessage onFailure", t);
                    getRealm().executeTransaction((realm -> {
                        try {
                            // The message is found by the id it was sent with. Without a stored
                            // match, findFirst gives null and the catch logs it.
                            final MessagePacket existingMessage = realm.where(MessagePacket.class).equalTo("messageId", messageId).findFirst();
                            existingMessage.setRetries(99);
                        } catch (Exception e) {
                            Log.e("IMKit", "handle failure message", e);
                        }
                    }));
                }
            });
        } catch (Exception e) {
            Log.e("IMKit", "sendMessage", e);
            // Here the passed packet is changed directly. For a managed packet the change is
            // stored; for an unmanaged one only the object changes.
            this.getRealm().beginTransaction();
            messagePacket.setRetries(99);
            this.getRealm().commitTransaction();
        }
    }

    /**
     * Sends the list strictly one at a time. The next message goes out only after the previous one
     * succeeds, and the head is removed from the list each time, so the list must be mutable. On a
     * failure the failed message stays at index 0 and the rest are not sent. An empty list returns
     * at once.
     */
    public void sendMessages(final List<MessagePacket> messages) {
        if (messages.size() == 0) {
            return;
        }
        final MessagePacket messagePacket = messages.get(0);
        try {
            final ChatRoom room = this.getRealm().where(ChatRoom.class).equalTo("roomId", messagePacket.getRoom()).findFirst();
            if (room == null) {
                throw new Exception("room not found");
            }
            final String messageId = messagePacket.getMessageId();
            final Map<String, Object> jsonData;
            if (room.isEncryptedFlag()) {
                final Map<String, Object> encryptedData = new HashMap<>();
                encryptedData.put("messageType", "encrypted");
                encryptedData.put("message", this.encryptMessage(room, messagePacket));
                jsonData = encryptedData;
            } else {
                jsonData = new Gson().fromJson(messagePacket.toString(), HashMap.class);
            }
            if (!TextUtils.isEmpty(messageId) && messageId.length() == 24) {
                logDebug("IMKit", "send update message, id = " + messagePacket.getMessageId());
                jsonData.put("_id", messagePacket.getMessageId());
            }
            final String localThumbnail = messagePacket.getLocalThumbnail();

            final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
            roomApi.sendMessage(messagePacket.getRoom(), jsonData).enqueue(new RestCallback<MessagePacket>() {
                private void saveMessage(MessagePacket result, String localThumbnail, String messageId, Realm realm) {
                    try {
                        Log.d("IMKit", "send message result = " + result);
                        final MessagePacket cached = MessageUtil.processFetchedMessage(realm, result, result.getRoom());
                        if (!TextUtils.isEmpty(localThumbnail)) {
                            cached.setLocalThumbnail(localThumbnail);
                        }
                        logDebug("IMKit", "Message upserted " + cached.getMessageId());
                        if (messageId.length() != 24 && realm.where(MessagePacket.class).equalTo("messageId", messageId).findAll().deleteAllFromRealm()) {
                            logDebug("IMKit", "deleted from realm: " + messageId);
                        }

                        final Intent intent = new Intent();
                        intent.setAction("com.garrivex.sdk.MESSAGE_SENT");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("messageId", cached.getMessageId());
                        intent.putExtra("messageType", cached.getMessageTypeOrDefault());
                        if (cached.getSender() != null) {
                            intent.putExtra("senderId", cached.getSender().readUserId());
                            intent.putExtra("sender", cached.getSender().readNickname());
                        }
                        intent.putExtra("roomId", cached.getRoom());

                        final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", cached.getRoom()).findFirst();
                        if (room != null && room.getMembersList().size() == 2) {
                            for (final UserProfile client : room.getMembersList()) {
                                if (currentClient == null || !client.readUserId().equalsIgnoreCase(currentClient.readUserId())) {
                                    intent.putExtra("receiverId", client.readUserId());
                                    intent.putExtra("receiver", client.readNickname());
                                }
                            }
                        }
                        context.sendBroadcast(intent);
                        logDebug("IMKit", "broadcast message sent: " + intent.getExtras());
                    } catch (Exception e) {
                        Log.e("IMKit", "handle send message response", e);
                    }
                }
                @Override
                public void onSuccess(final MessagePacket result) {
                    if (result == null) {
                        Log.e("IMKit", "null result");
                    }
                    getRealm().executeTransaction((realm -> {saveMessage(result, localThumbnail, messageId, realm);}));

                    // The head is removed after the transaction has stored the reply, and the
                    // recursive call then sends the new head.
                    messages.remove(0);
                    if (!messages.isEmpty()) {
                        sendMessages(messages);
                    } else {
                        // The completion toast appears only after every message in the list has
                        // been sent.
                        Toast.makeText(context, context.getText(R.string.imkit_send_messages_complete_hint), Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(final Call<ApiResponse<MessagePacket>> call, final Throwable t) {
                    Log.e("IMKit", "sendMessages onFailure", t);
                    getRealm().executeTransaction((realm -> {
                        try {
                            final MessagePacket existingMessage = realm.where(MessagePacket.class).equalTo("messageId", messageId).findFirst();
                            existingMessage.setRetries(99);
                        } catch (Exception e) {
                            Log.e("IMKit", "handle failure message", e);
                        }
                    }));
                }
            });
        } catch (Exception e) {
            Log.e("IMKit", "sendMessages", e);
            // As in sendMessage, a request that cannot be built marks the head with retries 99,
            // and the rest of the list is not sent.
            this.getRealm().beginTransaction();
            messagePacket.setRetries(99);
            this.getRealm().commitTransaction();
        }
    }

    public String getToken() {
        return this.token;
    }

    /**
     * The encoding of socket payloads that the socket asks the server for.
     */
    public String getDataStore() {
        return "base64";
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Backfills history around a gap. With no start message, it fetches the 50 messages before the
     * end message, or the newest when there is no end. With no end message, it fetches the 50
     * before the start. With both, it fetches only when the server reports more messages than are
     * stored locally.
     */
    public void fetchMessagesIfNeed(final String roomId, final MessagePacket startMessage, final MessagePacket endMessage) {
        try {
            logDebug("IMKit", "[fetchMessagesIfNeed]: " + roomId + ", " + "start=" + ((startMessage != null) ? startMessage.getMessageId() : "null") + ", end=" + ((endMessage != null) ? endMessage.getMessageId() : "null"));
            if (startMessage == null) {
                // An empty before id skips the length check in getRoomMessages and fetches the
                // newest page. The holder's message is always null here, because this branch runs
                // only without a start message.
                this.getRoomMessages(roomId, (endMessage == null) ? "" : endMessage.getMessageId(), "", 50, new Holder(roomId, startMessage) {
                    @Override
                    public void onSuccess(final Object response) {
                        final PagedResult<MessagePacket> page = (PagedResult<MessagePacket>) response;
                        if (page.getData() != null && page.getData().size() != 0) {
                            final MessagePacket lastMessage = page.getData().get(page.getData().size() - 1);
                            // Only the oldest message of the fetched page, the last in the list,
                            // is handed on to the main thread.
                            mainHandler.post(new DeferredCallback(this, lastMessage));
                        }
                    }
                });
            } else if (endMessage == null) {
                // 11 and 99 mark a message that is still sending or failed to send
                if (startMessage.getRetries() != 11 && startMessage.getRetries() != 99 && startMessage.getMessageId().length() >= 24) {
                    // No callback is passed: the results are stored and broadcast, and nothing
                    // else reports back.
                    this.getRoomMessages(roomId, startMessage.getMessageId(), "", 50, null);
                } else {
                    logDebug("IMKit", "[fetchMessagesIfNeed]: Start is under sending or error status, ignore");
                }
            } else {
                // Counts the stored messages in this room that are newer than the end message,
                // leaving out date entries and messages marked 11 or 99.
                final long localCount = this.getRealm().where(MessagePacket.class).greaterThan("messageTime", endMessage.getMessageTimeValue())
                        .equalTo("room", roomId).notEqualTo("messageType", "date").and().notEqualTo("retries", 99).and()
                        .notEqualTo("retries", 11).count();
                final long timestamp = endMessage.getUpdatedAtValue();
                // The server count starts at the end message's timestamp, or at its message time
                // when the timestamp is zero or negative.
                this.countRoomMessages(roomId, (timestamp <= 0L) ? endMessage.getMessageTimeValue() : timestamp,
                        new RestCallback() {
                            @Override
                            public void onSuccess(final Object response) {
                                final Count remoteCount = (Count) response;
                                logDebug("IMKit", "[fetchMessagesIfNeed] remote count = " + remoteCount.getCount() + ", local count = " + localCount);
                                try {
                                    // For example, remote 12 and local 10 fetch another page
                                    // before the end message, while remote 10 and local 10 stop.
                                    if (remoteCount.getCount() > localCount) {
                                        getRoomMessages(roomId, endMessage.getMessageId(), "", 50, null);
                                    } else {
                                        logDebug("IMKit", "[fetchMessagesIfNeed] stop");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The FCM token is stored before the checks, so a token that arrives before login is kept and
     * setToken registers it later. A request is made only when the FCM token, the session token
     * and the device id are all non-empty.
     */
    public void registerFcmToken(final String fcmToken, RestCallback<Object> callback) {
        this.fcmToken = fcmToken;
        if (TextUtils.isEmpty(fcmToken)) {
            Log.e("IMKit", "Empty FCM token");
            return;
        }
        if (TextUtils.isEmpty(this.token)) {
            Log.e("IMKit", "Client is not authorized yet");
            return;
        }
        if (TextUtils.isEmpty(this.deviceId)) {
            Log.e("IMKit", "Empty unique device id");
            return;
        }

        final ChatApi restService = ServiceGenerator.createService(ChatApi.class, getUrl());
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", fcmToken);
        map.put("type", "android");
        map.put("deviceId", this.deviceId);
        // The empty onSuccess leaves all handling of the result to the chained callback.
        restService.subscribe(map).enqueue((new RestCallback<Object>() {
            @Override
            public void onSuccess(final Object result) {
            }
        }).setNext(callback));
    }

    /**
     * Does nothing without a session token or a device id. The request carries only the type and
     * device id, not the FCM token.
     */
    public void unsubscribeFcm(final RestCallback<Object> callback) {
        // The FCM token appears only in this log line; it is not part of the request.
        logDebug("IMKit", "unsubscribe: " + this.fcmToken);
        if (TextUtils.isEmpty(this.token)) {
            Log.e("IMKit", "Client is not authorized yet");
            return;
        }
        if (TextUtils.isEmpty(this.deviceId)) {
            Log.e("IMKit", "Empty unique device id");
            return;
        }
        final ChatApi restService = ServiceGenerator.createService(ChatApi.class, this.getUrl());
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "android");
        map.put("deviceId", this.deviceId);
        restService.unsubscribe(map).enqueue((new RestCallback<Object>() {
            @Override
            public void onSuccess(final Object result) {
            }
        }).setNext(callback));
    }

    public IMKit setAppName(final String appName) {
        this.appName = appName;
        return this;
    }

    public void onRoomPrefUpdate(final String roomId, final RoomServerInfo info) {
        try {
            // The room must already be stored; a missing room is logged and nothing changes.
            final ChatRoom room = this.getRealm().where(ChatRoom.class).equalTo("roomId", roomId).findFirst();
            if (room == null) {
                Log.e("IMKit", "onRoomPrefUpdate, room not found for id:" + roomId);
                return;
            }
            // applyServerInfo below copies this info into the room's fields before the room is
            // saved.
            room.setServerInfo(info);
            this.getRealm().beginTransaction();
            room.applyServerInfo();
            this.getRealm().copyToRealmOrUpdate(room);
            this.getRealm().commitTransaction();
        } catch (Exception e) {
            Log.e("IMKit", "onRoomPrefUpdate", e);
        }
    }

    /**
     * Always leaves a trailing "/", which getFileUrl relies on. For example, "base" becomes
     * "base/" and a file URL becomes "base/files/bucket/id". A null url throws.
     */
    public IMKit setUrl(String url) {
        logDebug("IMKit", "setUrl: " + url);
        this.url = url;
        if (!url.endsWith("/")) {
            this.url += "/";
        }
        return this;
    }

    /**
     * An empty token is accepted and only logged. Push registration is retried with the new token,
     * and the socket manager is told about the change.
     */
    public IMKit setToken(String token) {
        logDebug("IMKit", "setToken");
        if (TextUtils.isEmpty(token)) {
            Log.e("IMKit", "set with empty token");
        }
        this.token = token;

        if (!TextUtils.isEmpty(this.fcmToken) && !TextUtils.isEmpty(this.deviceId)) {
            registerFcmToken(this.fcmToken, null);
        }
        // The socket manager is told about the change even when the new token is empty.
        this.socketManager.updateToken();
        return this;
    }

    /**
     * Sends one crash report tagged critical and android, with the current client id when one is
     * known.
     */
    public final void reportUncaughtException(final String fileName, final int lineNumber, final String message) {
        Log.w("IMKit", "reportUncaughtException: " + fileName + ": " + lineNumber);
        final HashMap<String, Object> map = new HashMap<>();
        // Without a current client the report carries no client id.
        if (getCurrentClient() != null) {
            map.put("client", getCurrentClient().readUserId());
        }
        map.put("level", "critical");
        map.put("platform", "android");
        map.put("deviceId", getDeviceId());
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("imkitVersion", "3.1.357");
        map.put("file", fileName);
        map.put("lineNumber", lineNumber);
        map.put("message", message);
        logDebug("IMKit", "report uncaughtException");
        // keep the crash until the report went through
        context.getSharedPreferences("imkit", Context.MODE_PRIVATE).edit().putString("crash_message", message)
                .putString("crash_fileName", fileName).putInt("crash_lineNumber", lineNumber).commit();
        // The API key goes with the log request. The call uses a plain Retrofit Callback instead
        // of RestCallback.
        ServiceGenerator.createService(AppLogApi.class, getUrl()).postAppLog(getApiKey(), map).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(final Call<Void> call, final Response<Void> response) {
                logDebug("IMKit", "crash log reported");
                logDebug("IMKit", "message=" + message);
                // This handler is the only place the stored crash record is removed. A report that
                // fails keeps it for the next setCurrentClient.
                context.getSharedPreferences("imkit", Context.MODE_PRIVATE).edit().remove("crash_message")
                        .remove("crash_fileName").remove("crash_lineNumber").commit();
            }

            @Override
            public void onFailure(final Call<Void> call, final Throwable t) {
                // A network failure keeps the stored record for the next setCurrentClient.
                // Retrofit calls onResponse for any HTTP status, so an error status still clears
                // it.
                Log.e("IMKit", "crash log report failed", t);
            }
        });
    }

    /**
     * The nickname is always sent, even when null. The avatar is sent only when non-empty, and the
     * public key, when present, as Base64 of its encoded form without line breaks.
     */
    public void updateCurrentUserInfo(final String nickname, final String avatarUrl, RestCallback<UserProfile> callback) {
        logDebug("IMKit", "updateCurrentUserInfo");
        final HashMap<String, Object> map = new HashMap<>();
        map.put("nickname", nickname);
        if (!TextUtils.isEmpty(avatarUrl)) {
            map.put("avatarUrl", avatarUrl);
        }
        if (this.publicKey != null) {
            map.put("publicKey", Base64.encodeToString(this.publicKey.getEncoded(), Base64.NO_WRAP));
        }
        final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, this.getUrl());
        chatApi.updateMe(map).enqueue(new RestCallback() {
            @Override
            public void onSuccess(final Object o) {
                // The new profile replaces the current client but is not written to Realm here,
                // unlike loadCurrentClient.
                UserProfile result = (UserProfile) o;
                if (result == null) {
                    Log.e("IMKit", "updateCurrentUserInfo null result");
                    return;
                }
                logDebug("IMKit", "updateCurrentUserInfo complete");
                setCurrentClient(result);
            }
        }.setNext(callback));
    }

    /**
     * The callback must not be null. It gets onSuccess even when storing the result fails.
     * systemMessage is sent as "1" or "0".
     */
    public void deleteMember(final String roomId, final String userId, boolean systemMessage, RestCallback<ChatRoom> callback) {
        logDebug("IMKit", "deleteMember: " + roomId + ", " + userId);
        final HashMap<String, String> params = new HashMap<>();
        params.put("systemMessage", systemMessage ? "1" : "0");
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, this.getUrl());
        roomApi.removeMember(roomId, userId, params).enqueue(new RestCallback<ChatRoom>() {
            @Override
            public void onFailure(final Call<ApiResponse<ChatRoom>> call, final Throwable t) {
                // The caller's callback is called directly here instead of being chained through
                // setNext.
                super.onFailure(call, t);
                callback.onFailure(call, t);
            }

            @Override
            public void onSuccess(final ChatRoom result) {
                if (result == null) {
                    Log.e("IMKit", "null result");
                    callback.onSuccess(result);
                    return;
                }
                getRealm().executeTransaction((realm -> {
                    try {
                        realm.copyToRealmOrUpdate(result);
                        // The callback runs inside the transaction, before it commits.
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        Log.e("IMKit", "handle delete member result", e);
                        callback.onSuccess(result);
                    }
                }));
            }
        });
    }

    /**
     * As with muteRoom, the current client is replaced before the room is reprocessed, so the
     * room's muted flag follows the new mute list.
     */
    public void unmuteRoom(final String roomId, RestCallback<UserProfile> callback) {
        logDebug("IMKit", "unmuteRoom: " + roomId);
        final ChatApi service = ServiceGenerator.createService(ChatApi.class, this.getUrl());
        service.unmuteRoom(roomId).enqueue((new RestCallback<UserProfile>() {
            private void saveUnmute(UserProfile result, String roomId, Realm realm) {
                try {
                    realm.copyToRealmOrUpdate(result);
                    final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", roomId).findFirst();
                    if (room != null) {
                        postProcessRoom(realm, room, 0);
                        realm.copyToRealmOrUpdate(room);
                        logDebug("IMKit", "upsert room: " + room.getIdValue());
                    }
                } catch (Exception e) {
                    Log.e("IMKit", "handle unmute room result");
                }
            }
            @Override
            public void onSuccess(final UserProfile result) {
                setCurrentClient(result);
                // Unlike muteRoom, the store runs through executeTransactionAsync on a background
                // realm, so the room may not be updated yet when the callback chain continues.
                getRealm().executeTransactionAsync((realm -> {saveUnmute(result, roomId, realm);}));
            }
        }).setNext(callback));
    }

    /**
     * The message id must be 24 characters long. Any other length returns without a request, a
     * broadcast or a callback.
     */
    public void updateLastRead(final String roomId, final String messageId, RestCallback<Membership> callback) {
        logDebug("IMKit", "updateLastRead: roomId=" + roomId + ", messageId=" + messageId);
        if (messageId.length() != 24) {
            Log.e("IMKit", "Invalid message id, ignore");
            return;
        }
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, getUrl());
        final HashMap<String, Object> map = new HashMap<>();
        map.put("message", messageId);
        sendBroadcast("com.garrivex.sdk.BROADCAST_UPDATE_LAST_READ", new HashMap<String, String>() {{
            put("status", "Start");
            put("extra", "");
        }});
        roomApi.updateLastRead(roomId, map).enqueue(new RestCallback<Membership>() {
            private void saveLastRead(String roomId, Membership result, Realm realm) {
                try {
                    final ChatRoom room = realm.where(ChatRoom.class).equalTo("roomId", roomId).findFirst();
                    if (room == null) {
                        return;
                    }
                    // The returned membership is merged into the room's member properties, and the
                    // room is processed again before the badge math.
                    updateRoomMemberProperty(IMKit.this, realm, room, result);
                    // The badge is reduced by the room's unread count and held at zero or above.
                    // For example, badge 3 and room unread 5 give 0.
                    int badgeCount = getBadgeCount() - room.getUnreadOrZero();
                    // The room's unread count is reset after its share has been taken off the
                    // badge.
                    room.assignUnread(0);
                    if (badgeCount < 0) {
                        badgeCount = 0;
                    }
                    // setBadge also broadcasts the new value.
                    setBadge(badgeCount);
                } catch (Exception e) {
                    Log.e("IMKit", "handle process lastRead result");
                }
            }
            @Override
            public void onFailure(final Call<ApiResponse<Membership>> call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_UPDATE_LAST_READ", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }
            @Override
            public void onSuccess(final Membership result) {
                sendBroadcast("com.garrivex.sdk.BROADCAST_UPDATE_LAST_READ", new HashMap<String, String>() {{
                    put("status", "Finish");
                    put("extra", "");
                }});
                if (result == null) {
                    Log.e("IMKit", "null result");
                    return;
                }
                getRealm().executeTransaction((realm -> {saveLastRead(roomId, result, realm);}));
            }
        }.setNext(callback));
    }

    /**
     * The given tags replace the whole list. tagColors maps each tag's text to its color.
     */
    public void updateRoomTags(final ChatRoom room, final List<MemberColor> tags, RestCallback<Object> callback) {
        try {
            final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, this.getUrl());
            final JSONObject body = new JSONObject();
            final JSONArray tagNames = new JSONArray();
            final JSONObject tagColors = new JSONObject();
            // tags must not be null. An empty list sends empty tags and tagColors.
            for (final MemberColor state : tags) {
                tagNames.put(state.getValueText());
                // A repeated tag text appears twice in tags, but JSONObject.put keeps only its
                // last color.
                tagColors.put(state.getValueText(), state.getColorText());
            }
            body.put("tags", tagNames);
            body.put("tagColors", tagColors);
            // Nothing is stored locally. The room's tags change only once fetched again.
            roomApi.updateRoomPrefs(room.getIdValue(), body).enqueue((new RestCallback<Object>() {
                @Override
                public void onSuccess(final Object o) {
                }
            }).setNext(callback));
        } catch (JSONException e) {
            Log.e("IMKit", "createFolder", e);
        }
    }

    /**
     * Only the folder whose label matches is renamed. All other folders are sent with their
     * current names.
     */
    public void updateRoomFolder(final TokenStore folder, final List<ChatRoom> rooms, final RestCallback<List<JsonObject>> listener) {
        try {
            final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, this.getUrl());
            final JSONArray jsonArray = new JSONArray();
            for (final TokenStore tokenStore : PrefHelper.getFolders()) {
                final JSONObject folderJson = new JSONObject();
                folderJson.put("key", tokenStore.getLabel());
                // Labels are matched with equals, so the match is case-sensitive. The passed
                // folder's summary is the new name.
                folderJson.put("name", (tokenStore.getLabel()).equals(folder.getLabel()) ? folder.getSummary() : tokenStore.getSummary());
                jsonArray.put(folderJson);
            }
            final JSONObject children = new JSONObject();
            final JSONArray childrenArray = new JSONArray();
            for (final ChatRoom room : rooms) {
                final JSONObject child = new JSONObject();
                child.put("id", room.getIdValue());
                child.put("type", "room");
                childrenArray.put(child);
            }
            children.put("children", childrenArray);
            // FolderUpdateCallback then saves the children under the folder's label and reloads
            // the preferences.
            chatApi.updateFolderMeta(jsonArray).enqueue(new FolderUpdateCallback(this, chatApi, folder, children, listener));
        } catch (JSONException e) {
            Log.e("IMKit", "createFolder", e);
        }
    }

    /**
     * The room is appended after the folder's current rooms without a duplicate check.
     */
    public void addRoomToFolder(final TokenStore folder, final String roomId, final RestCallback<List<JsonObject>> listener) {
        try {
            final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, this.getUrl());
            final JSONObject body = new JSONObject();
            final JSONArray children = new JSONArray();
            for (final TokenStore.Entry each : folder.getTokens()) {
                final JSONObject child = new JSONObject();
                child.put("id", each.getKey());
                child.put("type", "room");
                children.put(child);
            }
            final JSONObject newChild = new JSONObject();
            newChild.put("id", roomId);
            newChild.put("type", "room");
            children.put(newChild);
            body.put("children", children);
            // No setNext, so a failure never reaches the listener.
            chatApi.updateFolderPref(folder.getLabel(), body).enqueue(new RestCallback<Object>() {
                @Override
                public void onSuccess(final Object result) {
                    loadFolderPreferences(listener);
                }
            });
        } catch (JSONException e) {
            Log.e("IMKit", "createFolder", e);
        }
    }

    /**
     * The folder is dropped by sending every other folder; the remaining ones keep their order.
     */
    public void deleteRoomFolder(TokenStore folder, final RestCallback<List<JsonObject>> listener) {
        try {
            final ChatApi chatApi = ServiceGenerator.createService(ChatApi.class, this.getUrl());
            final JSONArray jsonArray = new JSONArray();
            for (final TokenStore tokenStore : PrefHelper.getFolders()) {
                // Only the folder list is sent. The removed folder's room preference is not
                // cleared here.
                if (!tokenStore.getLabel().equals(folder.getLabel())) {
                    final JSONObject folderJson = new JSONObject();
                    folderJson.put("key", tokenStore.getLabel());
                    folderJson.put("name", tokenStore.getSummary());
                    jsonArray.put(folderJson);
                }
            }
            chatApi.updateFolderMeta(jsonArray).enqueue(new RestCallback<Object>() {
                @Override
                public void onSuccess(final Object result) {
                    loadFolderPreferences(listener);
                }
            });
        } catch (JSONException e) {
            Log.e("IMKit", "deleteRoomFolder", e);
        }
    }

    /**
     * The room's current tags are sent first, then the new key; tagColors gets key → name.
     */
    public void addRoomTag(final ChatRoom room, final String key, final String name, RestCallback<Object> callback) {
        try {
            final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, this.getUrl());
            final JSONObject body = new JSONObject();
            final JSONArray tagNames = new JSONArray();
            final JSONObject tagColors = new JSONObject();
            // The current tags come from the room's member states list, each as its text and
            // color.
            for (final MemberColor state : room.getMemberStatesList()) {
                tagNames.put(state.getValueText());
                tagColors.put(state.getValueText(), state.getColorText());
            }
            tagNames.put(key);
            // A key equal to an existing tag appears twice in tags, and its tagColors entry is
            // replaced by name.
            tagColors.put(key, name);
            body.put("tags", tagNames);
            body.put("tagColors", tagColors);
            roomApi.updateRoomPrefs(room.getIdValue(), body).enqueue((new RestCallback<Object>() {
                @Override
                public void onSuccess(final Object o) {
                }
            }).setNext(callback));
        } catch (JSONException e) {
            Log.e("IMKit", "createFolder", e);
        }
    }

    /**
     * Adds "room" to the caller's extra object. Opening the file happens at once and may throw
     * FileNotFoundException. The upload itself runs on the single executor, in submission order.
     * The future yields null when the response has no body or no data, and any non-200 status also
     * posts a failure toast.
     */
    public Future<Attachment> uploadFileToRoom(final String roomId, final String path, final String mimeType, JSONObject extra, final ProgressListener progressListener) throws FileNotFoundException, JSONException {
        logDebug("IMKit", "uploadFileToRoom: " + roomId + ", path=" + path);
        // A null extra is replaced. A non-null one is changed in place, so the caller sees the
        // added room key.
        if (extra == null) {
            extra = new JSONObject();
        }
        extra.put("room", roomId);
        final File source = new File(path);
        // ParcelFileDescriptor.open throws FileNotFoundException for a missing file, before
        // anything is queued.
        final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
        if (descriptor == null) {
            throw new NullPointerException("content == null");
        }

        // The file goes out as the form field "file" under its own name, and progressListener is
        // handed to FileRequestBody.
        final MultipartBody.Part part = MultipartBody.Part.createFormData("file", source.getName(), new FileRequestBody(descriptor, mimeType, progressListener));
        final RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), extra.toString());
        FutureTask<Attachment> future = new FutureTask<Attachment>(new Upload() {
            @Override
            public Attachment call() throws Exception {
                final FileUploadApi uploadApi = ServiceGenerator.createService(FileUploadApi.class, getUrl());
                // execute is synchronous, so the request holds the executor's single thread, and
                // later uploads wait behind it.
                final Response response = uploadApi.uploadFile(getAppName(), requestBody, part).execute();
                logDebug("IMKit", "upload file to room response.status=" + response.code());
                logDebug("IMKit", "upload file to room response.message=" + response.message());
                if (response.code() != 200) {
                    // The toast is posted to the main thread because this code runs on the
                    // executor.
                    mainHandler.post(new UploadFailureToast(this, response));
                }
                return (response.body() != null && ((ApiResponse) response.body())
                        .data != null) ? (Attachment) ((ApiResponse) response.body())
                        .data : null;
            }
        });
        // The same FutureTask is both submitted and returned. get() waits for the upload and wraps
        // any exception it threw in an ExecutionException.
        executor.submit(future);
        return future;
    }

    /**
     * The format adds no separator before "files", so it depends on the trailing "/" that setUrl
     * guarantees.
     */
    public String getFileUrl(final Attachment fileInfo) {
        return String.format("%sfiles/%s/%s", this.getUrl(), fileInfo.readBucketName(), fileInfo.readFileId());
    }

    public void listRecentMessages(RestCallback<PagedResult<MessagePacket>> callback) {
        final MessageApi messageApi = ServiceGenerator.createService(MessageApi.class, getUrl());
        if (messageApi == null) {
            Log.e("IMKit", "null service");
            if (callback != null) {
                callback.onFailure(null, new IllegalStateException("Failed to create service"));
            }
            return;
        }
        // A fixed page of 50. A failure broadcasts the room-messages action with Error, but this
        // call never sends Start or Finish.
        messageApi.getRecentMessages(50).enqueue((new RestCallback<PagedResult<MessagePacket>>() {
            @Override
            public void onFailure(final Call<ApiResponse<PagedResult<MessagePacket>>> call, final Throwable t) {
                super.onFailure(call, t);
                sendBroadcast("com.garrivex.sdk.BROADCAST_GET_ROOM_MESSAGES", new HashMap<String, String>() {{
                    put("status", "Error");
                    put("extra", t.getMessage());
                }});
            }

            @Override
            public void onSuccess(final PagedResult<MessagePacket> result) {
                logDebug("IMKit", "[result] listRecentMessages: totalCount=" + result.getTotalCount());
                if (result.getData() == null) {
                    Log.e("IMKit", "null data");
                    return;
                }
                getRealm().executeTransaction((realm -> {
                    logDebug("IMKit", Thread.currentThread() + " process listRecentMessages result");
                    try {
                        for (final MessagePacket msg : result.getData()) {
                            // Each message is stored under its own room id, unlike
                            // getRoomMessages, which uses the requested id.
                            MessageUtil.processFetchedMessage(realm, msg, msg.getRoom());
                        }
                    } catch (Exception e) {
                        Log.e("IMKit", "handle get room messages result", e);
                    }
                }));
            }
        }).setNext(callback));
    }

    public void saveNotification(final String roomId, final CharSequence message) {
        // Hands the room id and text to the socket manager's sendTyping.
        this.socketManager.sendTyping(roomId, message);
    }

    /**
     * Each call draws a fresh IV and AES key. Both are RSA-encrypted separately for every member
     * who has a public key. Members without one are skipped, and if no member has one, the result
     * is only the ciphertext with no key entries.
     */
    public final String encryptMessage(final ChatRoom room, final MessagePacket messagePacket) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final byte[] iv = AesUtil.randomIv();
        final byte[] key = AesUtil.randomKey();
        final String msg = messagePacket.toString();
        logDebug("IMKit", "iv=" + Base64.encodeToString(iv, Base64.NO_WRAP));
        // The ciphertext of the whole packet JSON under the fresh IV and key.
        final String encrypted = AesUtil.encryptString(iv, key, msg);
        final StringBuilder encryptedKeyBuilder = new StringBuilder();
        // per member: base64(user id):rsa(iv):rsa(key)|, followed by the encrypted message
        for (final UserProfile client : room.getMembersList()) {
            if (TextUtils.isEmpty(client.readPublicKey())) {
                // members without a public key cannot read encrypted messages
            } else {
                // The IV and the key are each RSA-encrypted with this member's public key and
                // Base64 encoded.
                final String keyEncrypted = RsaUtil.encryptToBase64(iv, client.readPublicKey());
                final String valueEncrypted = RsaUtil.encryptToBase64(key, client.readPublicKey());
                // The user id is Base64 encoded, so the ":" and "|" separators cannot appear
                // inside it.
                encryptedKeyBuilder
                        .append(Base64.encodeToString(client.readUserId().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP))
                        .append(":")
                        .append(keyEncrypted)
                        .append(":")
                        .append(valueEncrypted)
                        .append("|");
            }
        }
        // The ciphertext follows the last "|". For example, members A and B with keys give
        // "A:a1:b1|B:a2:b2|C", where A and B stand for the Base64 user ids and C for the
        // ciphertext.
        encryptedKeyBuilder.append(encrypted);

        return encryptedKeyBuilder.toString();
    }

    /**
     * All four fields are always sent, even when empty.
     */
    public void updateRoom(final ChatRoom room, RestCallback<ChatRoom> callback) {
        final RoomApi roomApi = ServiceGenerator.createService(RoomApi.class, this.getUrl());
        final HashMap<String, Object> map = new HashMap<>();
        map.put("name", room.getNameValue());
        map.put("cover", room.getCoverUrl());
        map.put("description", room.getDescriptionText());
        // The flag decides whether sendMessage encrypts later messages, once the room from the
        // reply is stored.
        map.put("encrypted", room.isEncryptedFlag());
        roomApi.updateRoom(room.getIdValue(), map).enqueue((new RestCallback<ChatRoom>() {
            private void saveRoom(ChatRoom result, Realm realm) {
                try {
                    postProcessRoom(realm, result, 0);
                    realm.copyToRealmOrUpdate(result);
                    logDebug("IMKit", "upsert room: " + result.getIdValue());
                } catch (Exception e) {
                    Log.e("IMKit", "handle update room result", e);
                }
            }
            @Override
            public void onSuccess(final ChatRoom result) {
                if (result == null) {
                    Log.e("IMKit", "null result");
                    return;
                }
                getRealm().executeTransaction((realm -> {saveRoom(result, realm);}));
            }
        }).setNext(callback));
    }

    public void deleteMessage(final String messageId) {
        logDebug("IMKit", "deleteMessage: " + messageId);
        this.getRealm().executeTransaction((realm -> {
            try {
                // Local only; no request is made. Every stored match is deleted, duplicates
                // included.
                realm.where(MessagePacket.class).equalTo("messageId", messageId).findAll().deleteAllFromRealm();
            } catch (Exception e) {
                Log.e("IMKit", "deleteLocalMessage", e);
            }
        }));
    }

    /**
     * The type is changed locally and the message is sent again. When it has a 24-character server
     * id, the resend carries "_id", so the server updates it.
     */
    public void recallMessage(final String messageId) {
        logDebug("IMKit", "recallMessage: " + messageId);
        final MessagePacket message = this.getRealm().where(MessagePacket.class).equalTo("messageId", messageId).findFirst();
        if (message == null) {
            return;
        }
        this.getRealm().beginTransaction();
        try {
            // The commit sits outside the try, so the transaction is closed even when
            // setMessageType throws.
            message.setMessageType("recall");
        } catch (Exception e) {
            Log.e("IMKit", "deleteLocalMessage", e);
        }
        this.getRealm().commitTransaction();
        // copyFromRealm gives sendMessage a detached copy with plain field values.
        this.sendMessage(this.getRealm().copyFromRealm(message));
    }

    /**
     * Broadcasts are limited to this app's package. Without a context nothing is sent. Extra
     * values may be null, for example a failure with no message.
     */
    public void sendBroadcast(final String action, final HashMap<String, String> extra) {
        if (this.context != null) {
            final Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(this.context.getPackageName());
            if (extra != null) {
                for (final String key : extra.keySet()) {
                    intent.putExtra(key, extra.get(key));
                }
            }
            this.context.sendBroadcast(intent);
        }
    }

    public void setChatMode(final ChatMode chatMode) {
        this.chatMode = chatMode;
    }

    public IMKit setSessionId(final String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * The count is stored even when there is no context to broadcast with.
     */
    public void setBadge(final int count) {
        logDebug("IMKit", "setBadge: " + count);
        this.badgeCount = count;
        if (this.context == null) {
            Log.e("IMKit", "null mContext, skip broadcasting badge");
            return;
        }
        final Intent intent = new Intent();
        intent.setAction("com.garrivex.sdk.BADGE_NOTIFICATION");
        intent.setPackage(this.context.getPackageName());
        intent.putExtra("badge", count);
        this.context.sendBroadcast(intent);
        logDebug("IMKit", "broadcast badge: " + count);
    }

    public IMKit setApiKey(final String key) {
        this.apiKey = key;
        return this;
    }

    /**
     * upload progress callback
     */
    public interface ProgressListener {
        void onProgress(long current, long total);
    }

    /**
     * The page callback of fetchMessagesIfNeed, holding the room and start message that
     * DeferredCallback fetches with again.
     */
    public abstract class Holder extends RestCallback {
        /**
         * Captures the enclosing session so that callbacks built from this holder can reach it.
         */
        public final IMKit session = IMKit.this;
        public final String roomId;
        /**
         * Null when the holder is built by the first branch of fetchMessagesIfNeed.
         */
        public final MessagePacket message;

        public Holder(String roomId, MessagePacket message) {
            this.roomId = roomId;
            this.message = message;
        }
    }

    /**
     * The upload task of uploadFileToRoom; UploadFailureToast reads its session.
     */
    public abstract class Upload implements Callable<Attachment> {
        public final IMKit session = IMKit.this;
    }

}
