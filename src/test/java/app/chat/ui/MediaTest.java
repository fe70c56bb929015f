/*
 * Exercises the chat screen's media paths. Each test signs in a fresh alice, lets bob create a
 * room with her, opens NetworkingChatActivity and taps entries of the attachment grid. Those taps
 * start pickers, permission requests or other activities, and the test answers them through
 * Robolectric's shadows. It then checks the messages bob reads from the server and the rows and
 * views the screen shows. Picked files are offered through the app's FileProvider from its files
 * directory. Local HttpServer instances stand in for remote content and record the request headers
 * they receive.
 */
package app.chat.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import adapter.BaseMessageViewHolder;

import app.chat.ChatRoom;
import app.chat.MessagePacket;
import app.chat2.AudioPlayer;
import app.core.IMKit;
import app.core.Peer;
import app.core.Rows;
import app.core.Sessions;
import app.ui.LocationPickerActivity;
import app.ui.PickerOptions;
import app.ui.VideoPlayerActivity;

import com.garrivex.hitutor.R;
import com.garrivex.hitutor.ui.networkingChat.NetworkingChatActivity;
import com.garrivex.widget.FetchAddressIntentService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat screen's media: attachments picked, stickers, voice, location, the image viewer, file
 * downloads and the video player, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String alice;
    private IMKit kit;
    private Peer bob;
    private String roomId;
    private ActivityController<NetworkingChatActivity> screen;

    @Before public void signIn() throws Exception {
        // FileProvider keeps the roots it read once; each test here has its own files directory.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Unique names keep each test's users and room apart from those of other tests.
        alice = Sessions.unique("alice");
        kit = Sessions.signedIn(alice);
        bob = new Peer(Sessions.unique("bob"));
        // Bob creates the room with alice invited and no invitation step. The kit then fetches it
        // and the reply is read, so the room is known before the screen opens.
        JSONObject body = new JSONObject().put("name", "Media").put("invitee", alice).put("invitationRequired", false);
        roomId = ((JSONObject) bob.call("POST", "rooms/createAndJoin", body.toString())).getString("_id");
        Sessions.Reply<ChatRoom> room = new Sessions.Reply<>();
        kit.getRoom(roomId, room);
        room.get();
    }

    private RecyclerView open() {
        Intent intent = new Intent(app, NetworkingChatActivity.class).putExtra("roomId", roomId).putExtra("roomTitle", "Media");
        screen = Robolectric.buildActivity(NetworkingChatActivity.class, intent).setup();
        return screen.get().findViewById(R.id.messageList);
    }

    private ChatFragment chat() {
        return (ChatFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
    }

    private List<MessagePacket> stored() {
        List<MessagePacket> stored = new ArrayList<>();
        // Newest first, with date separators left out.
        for (MessagePacket message : chat().messages) if (!"date".equals(message.getMessageTypeOrDefault())) stored.add(message);
        return stored;
    }

    private JSONArray serverMessages() throws Exception {
        return ((JSONObject) bob.call("GET", "rooms/" + roomId + "/messages/v3?limit=100&beforeMessage=&afterMessage=", null)).getJSONArray("data");
    }

    /**
     * Finds a row by its message id rather than by text, for media rows whose content is not text.
     */
    private static View rowOf(RecyclerView list, String messageId) {
        for (View row : Rows.onScreen(list)) {
            if (messageId.equals(((BaseMessageViewHolder) list.getChildViewHolder(row)).message.getMessageId())) return row;
        }
        throw new AssertionError("no row " + messageId);
    }

    /** Opens the attachment grid and taps the entry with this label. */
    private void attach(String label) {
        // The attach button shows the grid, and the entry is matched by its exact label; the label
        // must be on screen.
        screen.get().findViewById(R.id.attachButton).performClick();
        RecyclerView grid = screen.get().findViewById(R.id.grid_list);
        for (View item : Rows.onScreen(grid)) {
            if (label.equals(((TextView) item.findViewById(R.id.grid_item_label)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** A file the device offers through its content provider. */
    private Uri offered(String name, byte[] bytes) throws Exception {
        // Writes into files/pictures and returns a content URI under the provider authority. That
        // folder must lie within the provider's configured roots, or getUriForFile throws.
        File pictures = new File(app.getFilesDir(), "pictures");
        pictures.mkdirs();
        File file = new File(pictures, name);
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(app, "com.garrivex.hitutor.files", file);
    }

    private static byte[] png() throws Exception {
        // A 40 by 30 bitmap filled red, compressed to PNG through a temp file and read back;
        // postImage declares the same size.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Answers the picker the chat screen started with the given content. */
    private Intent answerPicker(Uri picked) {
        // Takes the activity the screen most recently started for a result and delivers RESULT_OK
        // with the URI as its data. The request is returned so callers can check its type.
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        return request;
    }

    private String upload(String name, String type, byte[] content) throws Exception {
        return bob.upload(name, type, content);
    }

    @Test public void anImageAndAVideoFromTheDeviceAreSent() throws Exception {
        RecyclerView list = open();
        attach("Album");
        Intent request = answerPicker(offered("photo.png", png()));
        // Album asks for any image type.
        assertEquals("image/*", request.getType());
        // Right after picking, the image is already stored locally with retries 11, before the
        // upload finishes.
        assertEquals(11, stored().get(0).getRetries());
        Sessions.await(() -> stored().size() == 1 && stored().get(0).getMessageId().length() == 24);
        JSONObject image = serverMessages().getJSONObject(0);
        assertEquals("image", image.getString("messageType"));
        assertTrue(((JSONObject) bob.call("GET", "rooms/" + roomId, null)).toString().contains(roomId));
        // The uploaded original must be fetchable; status() sends the client key header with the
        // request.
        assertEquals(200, status(image.getString("originalUrl")));

        attach("Video");
        // Any bytes serve here, since only the upload and the message type are checked.
        answerPicker(offered("clip.mp4", "not really a movie".getBytes(StandardCharsets.UTF_8)));
        Sessions.await(() -> stored().size() == 2 && stored().get(0).getMessageId().length() == 24);
        JSONObject video = serverMessages().getJSONObject(0);
        assertEquals("video", video.getString("messageType"));
        assertEquals(200, status(video.getString("originalUrl")));

        attach("Camera");
        // Camera first asks for the camera permission, which Robolectric records as an activity
        // started for a result with the permissions action.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen.get()).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, the permission callback is fed by hand with the recorded request code,
        // and the screen then starts the capture intent.
        screen.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test acts as the camera by writing a PNG to the URI the screen put in EXTRA_OUTPUT.
        // The result then carries no data, because the photo is already at that URI.
        try (java.io.OutputStream photo = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.write(png());
        }
        shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
        Sessions.await(() -> stored().size() == 3 && stored().get(0).getMessageId().length() == 24);
        chat().messageInput.setText("after the pictures");
        screen.get().findViewById(R.id.sendButton).performClick();
        Sessions.await(() -> stored().size() == 4 && stored().get(0).getMessageId().length() == 24);
        // After four sends, every visible row is bound to an adapter position and none shows its
        // send progress.
        for (View row : Rows.onScreen(list)) {
            assertNotEquals(RecyclerView.NO_POSITION, list.getChildAdapterPosition(row));
            View progress = row.findViewById(R.id.sendProgress);
            assertTrue(progress == null || progress.getVisibility() != View.VISIBLE);
        }
    }

    private static int status(String url) throws Exception {
        // Opens a GET with the client key header and returns only the HTTP status code.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestProperty("IM-CLIENT-KEY", "test-app");
        return connection.getResponseCode();
    }

    @Test public void aFileIsSentAndDownloadedWithProgress() throws Exception {
        RecyclerView list = open();
        attach("File");
        answerPicker(offered("notes.txt", "meeting at noon".getBytes(StandardCharsets.UTF_8)));
        Sessions.await(() -> stored().size() == 1 && stored().get(0).getMessageId().length() == 24);
        String id = stored().get(0).getMessageId();
        // A file row shows the file's name as its content text.
        assertEquals("notes.txt", ((TextView) rowOf(list, id).findViewById(R.id.content)).getText().toString());

        // The download dialog is added to the chat fragment's child manager. A lifecycle callback
        // captures it once started, so its views can still be read after it closes.
        AtomicReference<DownloadDialogFragment> shown = new AtomicReference<>();
        chat().getChildFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(androidx.fragment.app.FragmentManager fm, Fragment fragment) {
                if (fragment instanceof DownloadDialogFragment) shown.set((DownloadDialogFragment) fragment);
            }
        }, false);
        rowOf(list, id).findViewById(R.id.bubble).performClick();
        // The download lands under files/files with the file's original name.
        File saved = new File(new File(app.getFilesDir(), "files"), "notes.txt");
        // The download is done once the dialog was started and then dismissed, leaving getDialog()
        // null.
        Sessions.await(() -> shown.get() != null && shown.get().getDialog() == null);
        assertEquals("meeting at noon", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The finished dialog keeps its progress at 100 and shows the file name.
        assertEquals(100, shown.get().progressBar.getProgress());
        assertEquals("notes.txt", shown.get().fileNameView.getText().toString());
    }

    @Test public void aDownloadSendsTheSessionHeadersAndClosesWhenItFails() throws Exception {
        List<String> headers = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records three headers per request, joined by spaces: IM-CLIENT-KEY, CLIENT_KEY and
            // IM-Authorization, with a missing header showing as null. Every path answers 404 with
            // no body.
            headers.add(exchange.getRequestHeaders().getFirst("IM-CLIENT-KEY") + " " + exchange.getRequestHeaders().getFirst("CLIENT_KEY")
                    + " " + exchange.getRequestHeaders().getFirst("IM-Authorization"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open();
            DownloadDialogFragment download = DownloadDialogFragment.newInstance("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.txt", "gone.txt");
            download.show(chat().getChildFragmentManager(), "download");
            Sessions.await(() -> !headers.isEmpty() && download.getDialog() == null);
            // There is exactly one request, carrying the client key in both key headers and the
            // session token, and the 404 closes the dialog.
            assertEquals(List.of("test-app test-app " + kit.getToken()), headers);

            // A dialog the system recreates, e.g. on rotation, still knows its file.
            DownloadDialogFragment.newInstance("http://127.0.0.1:" + server.getAddress().getPort() + "/again.txt", "again.txt")
                    .show(chat().getChildFragmentManager(), "download");
            // Recreating the activity rebuilds the dialog from saved state. It still requests its
            // URL, which adds a second header entry, and removes itself after the 404.
            screen.recreate();
            Sessions.await(() -> headers.size() >= 2 && chat().getChildFragmentManager().findFragmentByTag("download") == null);
        } finally {
            server.stop(0);
        }
    }

    @Test public void theGridShowsItsItemsTintedOnlyWhenAsked() throws Exception {
        open();
        Bundle args = new Bundle();
        // Tint is on with blue and two columns; setItems is given before the fragment is attached.
        args.putBoolean("button_tint_enabled", true);
        args.putInt("button_tint_color", Color.BLUE);
        args.putInt("span_count", 2);
        GridPickerFragment grid = GridPickerFragment.newInstance(args);
        List<String> tapped = new ArrayList<>();
        grid.setItems(List.of(new GridPickerFragment.GridItem("One", R.drawable.ic_album, item -> tapped.add(item.title)),
                new GridPickerFragment.GridItem("Two", R.drawable.ic_file, item -> tapped.add(item.title))));
        // commitNow attaches the grid synchronously, so its items can be read right away.
        chat().getChildFragmentManager().beginTransaction().replace(R.id.chatPanel, grid).commitNow();
        List<View> items = Rows.onScreen(grid.grid);
        assertEquals(2, items.size());
        assertNotNull(((android.widget.ImageView) items.get(0).findViewById(R.id.grid_item_icon)).getColorFilter());
        // Tapping an item passes the item to its own action, so only "Two" is recorded.
        items.get(1).performClick();
        assertEquals(List.of("Two"), tapped);
        attach("Album");
        // The screen's own grid, built without tint arguments, leaves its icons without a color
        // filter.
        assertNull(((android.widget.ImageView) Rows.onScreen(screen.get().findViewById(R.id.grid_list)).get(0).findViewById(R.id.grid_item_icon)).getColorFilter());
    }

    @Test public void stickersAreListedSwitchedAndSent() throws Exception {
        // PickerOptions is a shared instance, so the mode is put back in finally for other tests.
        PickerOptions.getInstance().pickerMode = PickerOptions.PickerMode.Multiple;
        try {
            open();
            attach("Sticker");
            RecyclerView stickers = screen.get().findViewById(R.id.sticker_list);
            RecyclerView categories = screen.get().findViewById(R.id.category_list);
            // The first category holds four stickers and the second none; switching back restores
            // the four.
            assertEquals(4, stickers.getAdapter().getItemCount());
            Rows.onScreen(categories).get(1).performClick();
            assertEquals(0, stickers.getAdapter().getItemCount());
            Rows.onScreen(categories).get(0).performClick();
            assertEquals(4, stickers.getAdapter().getItemCount());
            // Tapping a sticker sends it at once, and the server stores type sticker with the
            // sticker's file name.
            Rows.onScreen(stickers).get(0).performClick();
            Sessions.await(() -> serverMessages().length() == 1);
            assertEquals("sticker", serverMessages().getJSONObject(0).getString("messageType"));
            assertEquals("blue_square.png", serverMessages().getJSONObject(0).getString("sticker"));
        } finally {
            PickerOptions.getInstance().pickerMode = PickerOptions.PickerMode.Default;
        }
    }

    @Test public void aVoiceNoteIsRecordedSentAndPlayed() throws Exception {
        RecyclerView list = open();
        attach("Voice");
        // Without the record permission, the voice panel shows no record button.
        assertNull(screen.get().findViewById(R.id.record_button));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        attach("Voice");
        // The recorder fragment sits in chatPanel; the test writes the audio file under the
        // fileName it chose.
        VoiceRecorderFragment recorder = (VoiceRecorderFragment) chat().getChildFragmentManager().findFragmentById(R.id.chatPanel);
        View mic = screen.get().findViewById(R.id.record_button);
        // Tap to start and stop while connected, otherwise press and hold.
        boolean toggle = IMKit.getInstance().isConnected();
        // now is the down time of both touch events. The up event at now + 2000 ms matches the
        // 00:02 timer and a duration of 2.
        long now = SystemClock.uptimeMillis();
        if (toggle) mic.performClick();
        else mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The device's recorder writes the file the fragment named.
        Files.write(app.getFileStreamPath(recorder.fileName).toPath(), "m4a audio".getBytes(StandardCharsets.UTF_8));
        Sessions.await(() -> "00:02".equals(((TextView) screen.get().findViewById(R.id.record_time)).getText().toString()));
        if (toggle) mic.performClick();
        else mic.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 10, 10, 0));
        Sessions.await(() -> serverMessages().length() == 1 && stored().get(0).getMessageId().length() == 24);
        JSONObject voice = serverMessages().getJSONObject(0);
        assertEquals("audio", voice.getString("messageType"));
        // The duration is in whole seconds: 2 for the two-second recording.
        assertEquals(2, voice.getInt("duration"));

        View play = rowOf(list, stored().get(0).getMessageId()).findViewById(R.id.play);
        // Play hands the message's originalUrl to the shared AudioPlayer.
        play.performClick();
        Sessions.await(() -> voice.getString("originalUrl").equals(AudioPlayer.getInstance().getCurrentUrl()));
    }

    @Test public void aLocationIsPickedWithItsAddressAndSent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        attach("Location");
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), request.getComponent().getClassName());

        // The last known GPS fix is set before the picker is built, so its first display shows
        // coordinates, beginning "25.03" for a latitude of 25.033.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ActivityController<LocationPickerActivity> picker = Robolectric.buildActivity(LocationPickerActivity.class, request).setup();
        TextView text = picker.get().findViewById(R.id.locationAddressText);
        assertTrue(text.getText().toString().startsWith("25.03"));
        // The address lookup starts after a delay; a 600 ms settle is enough for
        // FetchAddressIntentService to be started.
        Sessions.settle(600);
        Intent lookup = shadowOf(picker.get()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        // This machine's geocoder knows no address: the failure is not shown as one.
        FetchAddressIntentService service = Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().get();
        service.onHandleIntent(lookup);
        Sessions.settle(50);
        assertTrue(text.getText().toString().startsWith("25.03"));
        // Result code 0 with an address makes the address the text's first line, followed by a
        // newline.
        service.deliverResultToReceiver(0, fix, "7 Xinyi Road, Taipei");
        Sessions.settle(50);
        assertTrue(text.getText().toString().startsWith("7 Xinyi Road, Taipei\n"));
        // The location button finishes the picker with a result, which is handed to the chat
        // screen as if returned by the system.
        picker.get().findViewById(R.id.locationButton).performClick();
        assertTrue(picker.get().isFinishing());
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        Sessions.await(() -> serverMessages().length() == 1);
        JSONObject sent = serverMessages().getJSONObject(0);
        assertEquals("location", sent.getString("messageType"));
        // The sent latitude must match the fix within 0.0001.
        assertEquals(25.033, sent.getDouble("latitude"), 0.0001);
    }

    @Test public void theAddressIsLookedUpOnceForFixesInQuickSuccession() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        LocationPickerFragment fragment = (LocationPickerFragment) picker.getSupportFragmentManager().getFragments().get(0);
        // Three fixes arrive 100 ms apart at latitudes 25.000, 25.001 and 25.002. After a further
        // 600 ms there is a single lookup, and it carries the last fix (i = 2, so 25 + 0.002).
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(25 + i * 0.001);
            fix.setLongitude(121);
            fragment.updateLocation(fix);
            Sessions.settle(100);
        }
        Sessions.settle(600);
        Intent lookup = shadowOf(picker).getNextStartedService();
        assertEquals(25.002, ((Location) lookup.getParcelableExtra("com.garrivex.locationaddress.LOCATION_DATA_EXTRA")).getLatitude(), 1e-9);
        assertNull(shadowOf(picker).getNextStartedService());

        // The services client connects with no last location of its own: the fix shown stays.
        fragment.onConnected(null);
        assertTrue(((TextView) picker.findViewById(R.id.locationAddressText)).getText().toString().startsWith("25.002"));
        assertTrue(picker.findViewById(R.id.locationButton).isEnabled());
    }

    @Test public void withoutPermissionOrFixNothingIsPicked() throws Exception {
        open();
        attach("Location");
        // Without location permission, Location asks for it instead of starting the picker.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen.get()).getNextStartedActivityForResult().intent.getAction());
        LocationPickerActivity denied = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        // A picker built without the permission leaves the address text empty.
        assertEquals("", ((TextView) denied.findViewById(R.id.locationAddressText)).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        // With the permission but no fix, it shows "Location unavailable" and disables the button,
        // so no location can be returned.
        assertEquals("Location unavailable", ((TextView) picker.findViewById(R.id.locationAddressText)).getText().toString());
        assertFalse(picker.findViewById(R.id.locationButton).isEnabled());
    }

    @Test public void theImageViewerPagesTogglesSavesAndShares() throws Exception {
        // Bob uploads two PNGs and posts them as image messages; first is the older one.
        String first = postImage(upload("a.png", "image/png", png()));
        String second = postImage(upload("b.png", "image/png", png()));
        RecyclerView list = open();
        Sessions.await(() -> stored().size() == 2);
        // Tapping the newer image opens the viewer, held in imageGalleryFragment and showing that
        // image.
        rowOf(list, second).findViewById(R.id.bubble).performClick();
        ImageViewerFragment viewer = chat().imageGalleryFragment;
        assertNotNull(viewer);
        Sessions.settle(100);
        assertEquals(second, viewer.currentMessage.getMessageId());
        // The info text begins with the sender's id on its own line.
        assertTrue(viewer.infoText.getText().toString().startsWith(bob.id + "\n"));
        // The listeners are called directly instead of swiping; page 0 is the older image.
        viewer.pageListener.onPageSelected(0);
        assertEquals(first, viewer.currentMessage.getMessageId());
        // The first tap hides the top bar, and the second tap shows the bars again.
        viewer.tapListener.onPhotoTap(null, 0.5f, 0.5f);
        assertEquals(View.GONE, viewer.topBar.getVisibility());
        viewer.tapListener.onPhotoTap(null, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, viewer.bottomBar.getVisibility());

        // Download inserts a MediaStore row named after the message id plus .jpg, under Pictures/
        // followed by the kit's log tag, then shows the toast.
        viewer.downloadButton.performClick();
        Sessions.await(() -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));
        android.content.ContentValues saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(first + ".jpg", saved.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/" + kit.getLogTag(), saved.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH));
        // Share first writes the image into files/pictures. It then starts a chooser wrapping
        // ACTION_SEND whose stream URI uses the app's FileProvider authority.
        viewer.shareButton.performClick();
        File shared = new File(new File(app.getFilesDir(), "pictures"), first + ".jpg");
        Sessions.await(() -> shared.exists() && shared.length() > 0 && shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.garrivex.hitutor.files", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // Back from the chooser, the viewer keeps its two pages and the page it showed.
        screen.pause().stop().start().resume();
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) viewer.galleryView.getChildAt(0)).getAdapter().getCount());
        assertEquals(first, viewer.currentMessage.getMessageId());
        // A save that ends after the viewer has gone does not reach for its host.
        new SaveImageTask(new ImageViewerFragment(), null, shared).onPostExecute(shared);

        // Closing the viewer clears the chat fragment's reference to it.
        viewer.closeButton.performClick();
        assertNull(chat().imageGalleryFragment);
    }

    private String postImage(String url) throws Exception {
        // The uploaded URL serves as both original and thumbnail, and the 40 by 30 size matches
        // png().
        JSONObject message = new JSONObject().put("messageType", "image").put("message", "")
                .put("originalUrl", url).put("thumbnailUrl", url).put("width", 40).put("height", 30);
        String id = ((JSONObject) bob.call("POST", "rooms/" + roomId + "/message", message.toString())).getString("_id");
        Thread.sleep(3);
        return id;
    }

    @Test public void aVideoPlaysItsUrlWithTheSessionHeadersAndReleases() throws Exception {
        AtomicReference<String> authorization = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The local server keeps the IM-Authorization header of each request and answers 404.
            authorization.set(exchange.getRequestHeaders().getFirst("IM-Authorization"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            JSONObject message = new JSONObject().put("messageType", "video").put("message", "").put("originalUrl", url).put("thumbnailUrl", url);
            String id = ((JSONObject) bob.call("POST", "rooms/" + roomId + "/message", message.toString())).getString("_id");
            RecyclerView list = open();
            Sessions.await(() -> stored().size() == 1);
            // Tapping a video bubble starts the player activity with the URL in its "_url" extra.
            rowOf(list, id).findViewById(R.id.bubble).performClick();
            Intent play = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(url, play.getStringExtra("_url"));
            ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
            assertNotNull(player.get().player);
            // The player requests the URL with the session token in IM-Authorization.
            Sessions.await(() -> kit.getToken().equals(authorization.get()));
            // Pausing and stopping the player activity releases its player field.
            player.pause().stop();
            assertNull(player.get().player);
        } finally {
            server.stop(0);
        }
    }
}
