/*
 * Writes a bitmap to a file as JPEG off the main thread and reports back to an
 * ImageViewerFragment. doInBackground compresses at quality 90 into memory, writes the bytes and
 * returns the file, or null if the write or close fails. onPostExecute hides the fragment's
 * progress wheel, then either shows a failure toast and deletes the file, or asks the media
 * scanner to index it and passes it to the fragment's downloadCallback.
 */
package app.chat.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImageTask extends AsyncTask<Void, Void, File> {

    public final ImageViewerFragment fragment;
    public final Bitmap bitmap;
    public final File file;


    public SaveImageTask(ImageViewerFragment fragment, Bitmap bitmap, File file) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.file = file;
    }

    @Override
    public File doInBackground(Void[] params) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole JPEG is held in memory before the file is opened; if compress writes nothing,
        // an empty file is written and onPostExecute treats its zero length as failure.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes.toByteArray());
            return file;
        } catch (IOException e) {
            Log.e("ScrollImageViewer", "error download to file " + file);
            Log.e("ScrollImageViewer", "error download", e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                Log.e("ScrollImageViewer", "download", e);
                // a failed close discards the result
                return null;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(File file) {
        if (fragment.progressWheel != null) {
            fragment.progressWheel.setVisibility(View.GONE);
        }
        // Failure means a null result, a missing file or a zero-length file; the toast needs a
        // context, but the file is deleted either way.
        if (file == null || !this.file.exists() || this.file.length() == 0) {
            if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), "Failed to download photo", Toast.LENGTH_SHORT).show();
            }
            if (this.file != null) {
                this.file.delete();
            }
        } else {
            // Asks the media scanner to index the saved file, while the fragment still has a host.
            if (fragment.getContext() != null) fragment.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            if (fragment.downloadCallback != null) {
                fragment.downloadCallback.onResult(file);
            }
        }

    }

}
