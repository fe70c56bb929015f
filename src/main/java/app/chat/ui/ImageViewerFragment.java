/*
 * Shows a chat's image messages as a full-screen, swipeable gallery inside a frameless dialog. A
 * photo tap toggles the top and bottom bars, an info line shows the sender and time, and buttons
 * close, share or save the current image. The caller sets the messages, the initial position and
 * the dismiss listener before the dialog starts. onStart then builds one GalleryImageSource per
 * message, and pageListener keeps currentMessage in step with the visible page. Save and share
 * both go through downloadImage, which fetches the original with Glide and writes it to a file or
 * a MediaStore entry before calling back; before Android Q, without storage permission, they first
 * request it and resume from onRequestPermissionsResult.
 */
package app.chat.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.garrivex.widget.IMGlideModule;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivex.widget.scrollgalleryview.ScrollGalleryView;

import app.core.IMKit;

import app.chat.MessagePacket;

import app.chat2.UiUtils;

import app.media.MediaLoader;

import app.ui.ColorRes;
import app.ui.DrawableRes;
import app.ui.GlideHelper;
import app.ui.LayoutRes;
import app.ui.ViewIds;

import app.viewer.ImageItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import com.github.chrisbanes.photoview.OnPhotoTapListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageViewerFragment extends DialogFragment {
    public ScrollGalleryView galleryView;
    /**
     * Live query results holding the gallery's messages in page order; page index i maps to
     * messages.get(i), which both onStart and pageListener rely on.
     */
    public io.realm.RealmResults<MessagePacket> messages;
    /**
     * The message on the visible page; it stays null until onStart or a page change sets it, and
     * downloadImage does nothing while it is null.
     */
    public MessagePacket currentMessage;
    public TextView infoText;
    public AppCompatImageView closeButton, shareButton, downloadButton;
    public View topBar, bottomBar;
    /**
     * Page to open on; onStart shows info for it only when 0 <= initialPosition < messages.size(),
     * so an out-of-range value leaves currentMessage null.
     */
    public int initialPosition = 0;
    public ProgressWheel progressWheel;
    public DismissListener dismissListener;

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * saveImage sets this to false and shareImage to true before downloading; downloadImage reads
     * it when the bitmap arrives to pick the app-private folder for sharing over the public
     * pictures location.
     */
    public boolean shareMode = false;

    /**
     * Keeps the wanted dialog height in the arguments so it survives recreation; onStart reads it
     * back, and 0 means use the full screen height.
     */
    public static ImageViewerFragment newInstance(int preferredHeight) {
        ImageViewerFragment fragment = new ImageViewerFragment();

        Bundle args = new Bundle();
        args.putInt("_preferred_height", preferredHeight);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no frame, the layout returned by onCreateView draws the whole dialog; theme 0 lets
        // the default theme be chosen.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are kept in fields because the listeners and the Glide targets update them
        // later; all three action icons get the same viewer icon tint.
        View view = inflater.inflate(LayoutRes.image_viewer, container, false);
        closeButton = view.findViewById(ViewIds.close_button);
        closeButton.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.viewer_icon));
        shareButton = view.findViewById(ViewIds.share_button);
        shareButton.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.viewer_icon));
        downloadButton = view.findViewById(ViewIds.download_button);
        downloadButton.setColorFilter(ContextCompat.getColor(getContext(), ColorRes.viewer_icon));
        infoText = view.findViewById(ViewIds.info_text);
        progressWheel = view.findViewById(ViewIds.progress_wheel);
        galleryView = view.findViewById(ViewIds.gallery_view);
        topBar = view.findViewById(ViewIds.top_bar);
        bottomBar = view.findViewById(ViewIds.bottom_bar);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the optional listener is told.
                dismiss();
                if(dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        IMKit.logDebug("ScrollImageViewer", "onRequestPermissionsResult");
        // An empty result array carries no answer, so nothing resumes; only the first entry is
        // checked because each request asks for a single permission.
        if (grantResults == null || grantResults.length == 0) {
            IMKit.logDebug("ScrollImageViewer", "null or empty grantResults");
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            IMKit.logDebug("ScrollImageViewer", "permission denied");
            return;
        }
        // The codes match those passed by saveImage (1301) and shareImage (1302), so a grant
        // resumes whichever action asked; any other code is ignored.
        if (requestCode == 1301) {
            saveImage();
        } else if (requestCode == 1302) {
            shareImage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // No arguments or a stored 0 fall back to the screen height, e.g. newInstance(0) gives
            // a window as tall as the screen while newInstance(800) gives 800 px; the width is
            // always the screen width.
            int preferredHeight = 0;
            if (getArguments() != null) {
                preferredHeight = getArguments().getInt("_preferred_height", 0);
            }
            if (preferredHeight == 0) {
                preferredHeight = UiUtils.getScreenHeight(getResources());
            }
            // This runs on every start, hiding the status bar and sizing the window before the
            // gallery is filled.
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getDialog().getWindow().setLayout(UiUtils.getScreenWidth(getResources()), preferredHeight);
        }

        // A set currentMessage marks a gallery that was already built, messages alone mean a first
        // start, and a null list is only logged, leaving an empty viewer.
        if (messages != null && currentMessage != null) {
            // Started again, e.g. back from the share chooser: the gallery keeps its pages and page.
            IMKit.logDebug("ScrollImageViewer", "gallery already loaded");
        } else if (messages != null) {
            IMKit.logDebug("ScrollImageViewer", "loadScrollGalleryView");
            // One ImageItem per message, in the same order, so the gallery's page index equals the
            // index into messages.
            List<ImageItem> imageItems = new ArrayList<>(messages.size());
            for (int i = 0; i < messages.size(); i++) {
                imageItems.add(ImageItem.of(new GalleryImageSource(messages.get(i))));
            }
            // The child fragment manager hosts the gallery's page fragments; pageListener and
            // tapListener are field initializers, so they already exist when passed here.
            galleryView
                    .setThumbnailSize(200)
                    .setZoom(true)
                    .setFragmentManager(getChildFragmentManager())
                    .addMedia(imageItems)
                    .addOnPageChangeListener(pageListener)
                    .setCurrentItem(initialPosition)
                    .setPhotoTapListener(tapListener);
            IMKit.logDebug("ScrollImageViewer", "preselectPosition = " + initialPosition);
            // The range check mirrors onPageSelected, e.g. with 5 messages an initialPosition of 5
            // or -1 shows no info and leaves currentMessage null.
            if (initialPosition >= 0 && messages != null && initialPosition < messages.size()) {
                currentMessage = messages.get(initialPosition);
                showInfo(currentMessage);
            }
        } else {
            Log.e("ScrollImageViewer", "null data");
        }
    }

    /**
     * Must be called before the dialog starts, since onStart builds the gallery only when this is
     * non-null.
     */
    public void setMessages(io.realm.RealmResults<MessagePacket> messages) {
        this.messages = messages;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Read only in onStart, so a change after the gallery is built has no effect.
     */
    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    /**
     * Adapts one message to the gallery's MediaLoader: load fetches the full image into a page,
     * loadPlaceholder fetches the message's thumbnail URL, and isImage says whether the message
     * counts as an image.
     */
    public class GalleryImageSource implements MediaLoader {
        public MessagePacket message;

        public GalleryImageSource(MessagePacket message) {
            this.message = message;
        }

        @Override
        public void load(Context context, ImageView imageView, LoadCallback callback) {
            // While this request runs, ThumbnailTarget shows the progress wheel and a thumbnail,
            // and it reports success to the gallery through callback.
            ThumbnailTarget target = new ThumbnailTarget(context, imageView, callback);
            RequestBuilder<Drawable> request;
            // A local file is used only when getRetries() is exactly 99 and a local thumbnail path
            // is set; otherwise the original URL is fetched.
            if (message.getRetries() == 99 &&
                    !TextUtils.isEmpty(message.getLocalThumbnail())) {
                String localImage = message.getLocalThumbnail();
                IMKit.logDebug("ScrollImageViewer", "loadThumbnail local=" + localImage);
                IMKit.logDebug("ScrollImageViewer", "messageId=" + message.getMessageId());
                Uri imageUri;
                if (localImage.startsWith("file://") || localImage.startsWith("content://")) {
                    imageUri = Uri.parse(localImage);
                } else {
                    imageUri = Uri.fromFile(new File(localImage));
                }
                // Disk caching is off for the local URI, so each load reads the file itself rather
                // than a cached copy.
                request = GlideHelper.getRequestManager(context).loadUri(imageUri)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
            } else {
                request = Glide.with(context)
                        .load(IMGlideModule.buildGlideUrl(message.getOriginalUrl()));
            }
            request.into(target);
            // Image messages have any click listener removed from the page view; other types keep
            // whatever listener the view already has.
            if (isImage()) {
                imageView.setOnClickListener(null);
            }
        }

        @Override
        public void loadPlaceholder(Context context, ImageView imageView, LoadCallback callback) {
            // The thumbnail is shown and callback called only on success; on failure the view is
            // left as it was and callback is not called.
            SimpleTarget<Drawable> target = new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    imageView.setImageDrawable(resource);
                    callback.onLoaded();
                }
            };
            Glide.with(context)
                    .load(IMGlideModule.buildGlideUrl(message.getThumbnailUrl()))
                    .into(target);
        }

        @Override
        public boolean isImage() {
            // An empty or null type counts as an image and case is ignored, so "IMAGE" and ""
            // return true while "video" returns false.
            return TextUtils.isEmpty(message.getMessageTypeOrDefault()) ||
                    message.getMessageTypeOrDefault().equalsIgnoreCase("image");
        }

        /**
         * Target for the full image: while it loads it shows a placeholder icon and then the
         * thumbnail, and the loaded flag stops a late thumbnail from covering the full image.
         */
        private class ThumbnailTarget extends SimpleTarget<Drawable> {
            private final Context context;
            private final ImageView imageView;
            private final LoadCallback callback;
            /**
             * Set once the full image arrives; PlaceholderTarget checks it so that a thumbnail
             * finishing second is dropped.
             */
            private boolean loaded = false;

            ThumbnailTarget(Context context, ImageView imageView, LoadCallback callback) {
                this.context = context;
                this.imageView = imageView;
                this.callback = callback;
            }

            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
                // Starting the full load also starts a separate thumbnail request into
                // PlaceholderTarget, so the page has something to show early; the wheel is one
                // view shared by every page of the dialog.
                progressWheel.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(IMGlideModule.buildGlideUrl(message.getThumbnailUrl()))
                        .into(new PlaceholderTarget());
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                // On failure the wheel is hidden and an error icon replaces whatever the thumbnail
                // put there; callback is not called.
                progressWheel.setVisibility(View.GONE);
                imageView.setImageResource(DrawableRes.image_error);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Only this path calls callback.onLoaded, which tells the gallery the page's full
                // image is in place.
                progressWheel.setVisibility(View.GONE);
                loaded = true;
                imageView.setImageDrawable(resource);
                callback.onLoaded();
            }

            private class PlaceholderTarget extends SimpleTarget<Drawable> {
                PlaceholderTarget() {
                }

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    // The placeholder icon appears as soon as the thumbnail request starts,
                    // centered and scaled down only if too large.
                    imageView.setImageResource(DrawableRes.image_placeholder);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }

                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // If the full image landed first, loaded is true and this thumbnail is
                    // ignored; if the thumbnail lands first, it is shown until the outer target's
                    // onResourceReady replaces it.
                    if (!loaded) {
                        imageView.setImageDrawable(resource);
                    }
                }
            }
        }
    }

    /**
     * Builds a two-line label: the sender's nickname, else its user id, else nothing when both are
     * empty or the sender is null. The second line is the message time in the default locale's
     * short date-time format, so with no sender the text starts with a newline.
     */
    public final void showInfo(MessagePacket message) {
        IMKit.logDebug("ScrollImageViewer", "loadInfo");
        StringBuilder infoBuilder = new StringBuilder();
        if (message.getSender() != null) {
            if (!TextUtils.isEmpty(message.getSender().readNickname())) {
                infoBuilder.append(message.getSender().readNickname());
            } else if (!TextUtils.isEmpty(message.getSender().readUserId())) {
                infoBuilder.append(message.getSender().readUserId());
            }
        }
        // The value goes straight into Date, so it is read as milliseconds since the epoch.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(new Date(message.getMessageTimeValue()));
        infoBuilder.append("\n").append(date);
        infoText.setText(infoBuilder.toString());
    }

    public ViewPager.OnPageChangeListener pageListener
            = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int index) {
            IMKit.logDebug("ScrollImageViewer", "onPageSelected: " + index);
            // currentMessage changes only for an index inside messages, so save and share act on
            // the last page selected within range.
            if (index >= 0 && messages != null && index < messages.size()) {
                currentMessage = messages.get(index);
                showInfo(currentMessage);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    public OnPhotoTapListener tapListener = new OnPhotoTapListener() {
        @Override
        public void onPhotoTap(ImageView imageView, float x, float y) {
            IMKit.logDebug("ScrollImageViewer", "onPhotoTap");
            // Both bars follow the top bar's state, so after every tap they are either both shown
            // or both hidden.
            if (topBar.getVisibility() == View.VISIBLE) {
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            } else {
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    };

    public interface DownloadCallback {
        void onResult(File imageFile);
    }

    /** The callback of the download in progress, which SaveImageTask calls with the written file. */
    public DownloadCallback downloadCallback;

    /**
     * Before Q, writing to the public pictures folder needs storage permission; without it a
     * request is made with code 1301 and onRequestPermissionsResult calls this again after a
     * grant. From Q on, no permission is asked, because a save goes through MediaStore.
     */
    public final void saveImage() {
        // Cleared here because downloadImage reads it later; otherwise a previous share would send
        // this save to the private folder.
        shareMode = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w("ScrollImageViewer", "storage permission is not granted yet");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1301);
        } else {
            downloadImage(new DownloadCallback() {
                @Override
                public void onResult(File imageFile) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Download completed", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public final void shareImage() {
        IMKit.logDebug("ScrollImageViewer", "share");
        shareMode = true;
        // Same permission gate as saveImage, but with code 1302, so a grant resumes sharing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w("ScrollImageViewer", "storage permission is not granted yet");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1302);
        } else {
            downloadImage(new DownloadCallback() {
                @Override
                public void onResult(File imageFile) {
                    // A null file means the download or the write failed, or the fragment lost its
                    // context, and nothing is shared.
                    if (imageFile == null) {
                        return;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    // shareMode forces downloadImage onto the file path, so the file is under
                    // getFilesDir()/pictures; FileProvider turns it into a content URI, using the
                    // session id as the authority, which must match a provider declared with that
                    // authority.
                    Uri uri = FileProvider.getUriForFile(getContext(),
                            IMKit.getInstance().getSessionId(),
                            imageFile);
                    IMKit.logDebug("ScrollImageViewer", "contentUri=" + uri);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read and write grants let whichever app is chosen open the stream
                    // through the content URI.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "Share Photo"));
                }
            });
        }
    }

    /**
     * Fetches the current message's original image as a bitmap and stores it, then gives callback
     * the file, or null on failure. When no page is current it returns at once and callback is
     * never called. Delivery is asynchronous, so shareMode and currentMessage are read when the
     * bitmap arrives, not when this is called.
     */
    public final void downloadImage(final DownloadCallback callback) {
        IMKit.logDebug("ScrollImageViewer", "download");
        if (currentMessage == null) {
            Log.e("ScrollImageViewer", "null currentImageEntry");
            return;
        }
        downloadCallback = callback;
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
        }
        // The original URL is downloaded, not the thumbnail, so the saved file holds the full
        // image.
        String url = currentMessage.getOriginalUrl();
        Glide.with(getContext())
                .asBitmap()
                .load(IMGlideModule.buildGlideUrl(url))
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        IMKit.logDebug("ScrollImageViewer", "onResourceReady");
                        // The getContext() check runs again when Glide delivers the bitmap, because the
                        // request may finish after the fragment has lost it.
                        if (ImageViewerFragment.this.getContext() == null) {
                            Log.e("ScrollImageViewer", "download getContext() == null");
                            if (callback != null) {
                                if (progressWheel != null) {
                                    progressWheel.setVisibility(View.GONE);
                                }
                                callback.onResult(null);
                            }
                            return;
                        }
                        // Before Q, or whenever sharing, SaveImageTask writes the bitmap to a
                        // File; only a save on Q or later goes through MediaStore.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || shareMode) {
                            Log.e("ScrollImageViewer", "download at old");
                            File picturesFolder;
                            if (shareMode) {
                                // Sharing uses the app-private files/pictures folder; saving uses
                                // a subfolder named by the log tag under the public pictures
                                // directory.
                                picturesFolder = new File(ImageViewerFragment.this.getContext().getFilesDir(), "pictures");
                            } else {
                                picturesFolder = new File(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES),
                                        IMKit.getInstance().getLogTag());
                            }
                            // mkdirs returns false when the folder already exists, and its result
                            // is not checked, so the write goes ahead either way.
                            picturesFolder.mkdirs();
                            // The file name comes from the message id, e.g. id abc123 gives
                            // abc123.jpg, so saving the same message twice targets the same file.
                            File imageFile = new File(picturesFolder, currentMessage.getMessageId() + ".jpg");
                            IMKit.logDebug("ScrollImageViewer", "file = " + imageFile);
                            // The write runs off the main thread on the shared pool executor, in
                            // parallel with other tasks rather than queued behind them.
                            new SaveImageTask(ImageViewerFragment.this, bitmap, imageFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Log.e("ScrollImageViewer", "download at new");
                            // From Q on, the bitmap is first compressed to JPEG at quality 90 into
                            // memory, then copied into the MediaStore entry.
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            ContentResolver resolver = ImageViewerFragment.this.getContext().getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + IMKit.getInstance().getLogTag());
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, currentMessage.getMessageId() + ".jpg");
                            // The entry is inserted as pending, so other apps don't see a
                            // half-written image until IS_PENDING is cleared after the bytes are
                            // written.
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, true);
                            // insert may return null; the last else branch handles that by hiding
                            // the wheel and reporting a null file.
                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            if (uri != null) {
                                try {
                                    OutputStream qOutputStream = resolver.openOutputStream(uri);
                                    if (qOutputStream != null) {
                                        qOutputStream.write(outputStream.toByteArray());
                                        qOutputStream.flush();
                                        qOutputStream.close();
                                    }
                                    // The same ContentValues is reused for the update, so the path
                                    // and name are sent again along with IS_PENDING set to false.
                                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, false);
                                    resolver.update(uri, contentValues, null, null);
                                } catch (IOException e) {
                                    // On a write error the wheel is hidden and null is reported,
                                    // but only when a callback was given.
                                    Log.e("ScrollImageViewer", "download", e);
                                    if (callback != null) {
                                        if (progressWheel != null) {
                                            progressWheel.setVisibility(View.GONE);
                                        }
                                        callback.onResult(null);
                                    }
                                    return;
                                }
                                if (callback != null) {
                                    // The File wraps the content URI's path rather than a location
                                    // on disk; only its non-null value matters to the callers
                                    // here.
                                    if (uri.getPath() == null) {
                                        Log.e("ScrollImageViewer", "download uri.getPath() == null");
                                        callback.onResult(null);
                                        if (progressWheel != null) {
                                            progressWheel.setVisibility(View.GONE);
                                        }
                                        return;
                                    }

                                    if (progressWheel != null) {
                                        progressWheel.setVisibility(View.GONE);
                                    }
                                    callback.onResult(new File(uri.getPath()));
                                }
                            } else {
                                Log.e("ScrollImageViewer", "download uri == null");
                                if (callback != null) {
                                    if (progressWheel != null) {
                                        progressWheel.setVisibility(View.GONE);
                                    }
                                    callback.onResult(null);
                                }
                            }
                        }
                    }
                });
    }
}
