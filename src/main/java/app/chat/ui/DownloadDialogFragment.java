/*
 * Shows a full-screen dialog that cannot be cancelled and downloads one URL into a files
 * subdirectory of the app's private files directory with the Fetch library, showing the file name
 * and percent progress. onCreateDialog reads url and fileName from the arguments and binds the
 * views. onStart sets up a Fetch instance limited to one concurrent download, attaches
 * fetchListener and queues the request with the kit's key and token headers. Completion, a
 * download error or a failed enqueue each post dismissAllowingStateLoss to the main-thread
 * handler, and onDestroy detaches the listener and cancels and closes the instance.
 */
package app.chat.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import app.core.IMKit;

import app.ui.LayoutRes;
import app.ui.StringIds2;
import app.ui.ViewIds;

import java.io.File;
import java.util.List;

public class DownloadDialogFragment extends DialogFragment {

    public String fileName;
    public String url;
    public Fetch fetch;
    public TextView statusView;
    public ProgressBar progressBar;
    public TextView fileNameView;


    public Handler handler;
    /**
     * Of all these callbacks only completion, error and progress act; the rest are empty.
     */
    public FetchListener fetchListener = new FetchListener() {
        @Override
        public void onAdded(Download download) {

        }

        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {

        }

        @Override
        public void onWaitingNetwork(Download download) {

        }

        @Override
        public void onCompleted(Download download) {
            // dismiss this dialog
            handler.post(DownloadDialogFragment.this::dismissAllowingStateLoss);
        }

        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            // Dismissing with state loss allowed still works after the host has saved its state.
            handler.post(DownloadDialogFragment.this::dismissAllowingStateLoss);
        }

        @Override
        public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

        }

        @Override
        public void onStarted(Download download, List<? extends DownloadBlock> list, int totalBlocks) {

        }

        @Override
        public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            // Fetch reports progress as a percentage, matching the bar's max of 100; e.g. 42 fills
            // the bar 42/100 and shows "42%". The null checks cover a callback that arrives before
            // the views are bound.
            if (progressBar != null) {
                progressBar.setProgress(download.getProgress());
            }
            if (statusView != null) {
                statusView.setText(String.valueOf(download.getProgress()) + '%');
            }
        }

        @Override
        public void onPaused(Download download) {

        }

        @Override
        public void onResumed(Download download) {

        }

        @Override
        public void onCancelled(Download download) {

        }

        @Override
        public void onRemoved(Download download) {
        }

        @Override
        public void onDeleted(Download download) {

        }
    };
    /**
     * url and fileName are set on the instance and kept in the arguments, which a recreated
     * dialog reads them back from.
     */
    public static DownloadDialogFragment newInstance(String url, String fileName){
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("fileName", fileName);

        DownloadDialogFragment fragment = new DownloadDialogFragment();
        fragment.setArguments(args);

        fragment.url = url;
        fragment.fileName = fileName;

        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed first so no further callbacks reach this fragment; then every
        // download of this Fetch instance is cancelled and the instance closed.
        if (fetch != null) {
            fetch.removeListener(fetchListener);
            fetch.cancelAll();
            fetch.close();
            // With the field cleared, a later onStart would set up a fresh instance.
            fetch = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // requireDialog throws if there is no dialog; the window is sized before the early return,
        // so every start fills the screen.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A live instance means the request is already queued, so restarting the fragment does not
        // queue it again.
        if (fetch != null) {
            return;
        }

        // Creates the subdirectory and any missing parents if absent; the result of mkdirs is not
        // checked.
        File directory = new File(getContext().getFilesDir(), "files");
        directory.mkdirs();

        if (fetch == null) {
            FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(getContext())
                    .setDownloadConcurrentLimit(1)
                    .build();
            fetch = Fetch.Impl.getInstance(fetchConfiguration);
            fetch.addListener(fetchListener);
            // All earlier downloads of this instance are removed, their files kept, before the new
            // one is queued; the limit of 1 allows one active download.
            fetch.removeAll();
        }

        // fileName must be non-null, since File throws on a null child name.
        File file = new File(directory, this.fileName);
        Request request = new Request(this.url, file.getAbsolutePath());

        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        // The API key is sent under two header names, together with the kit's token, read from the
        // kit when the request is built.
        request.addHeader("IM-CLIENT-KEY", IMKit.getInstance().getApiKey());
        request.addHeader("CLIENT_KEY", IMKit.getInstance().getApiKey());
        request.addHeader("IM-Authorization", IMKit.getInstance().getToken());

        // Progress and the end of the download are reported through fetchListener; a request that
        // cannot be queued closes the dialog.
        fetch.enqueue(request, new Func<Request>() {
            @Override
            public void call(Request updatedRequest) {

            }
        }, new Func<Error>() {
            @Override
            public void call(Error error) {
                handler.post(DownloadDialogFragment.this::dismissAllowingStateLoss);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The handler is created here, before onStart queues anything, so every callback that
        // posts to it finds it set.
        handler = new Handler(Looper.getMainLooper());
        url = requireArguments().getString("url");
        fileName = requireArguments().getString("fileName");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), StringIds2.downloadDialogTheme);
        // Inflated with no parent, since setView makes the dialog its container.
        View layout = LayoutInflater.from(getContext()).inflate(LayoutRes.downloadDialog, null, false);
        builder.setView(layout);
        // Back presses and outside taps cannot close the dialog; code dismisses it on completion
        // or failure.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();

        progressBar = layout.findViewById(ViewIds.downloadProgressBar);
        fileNameView = layout.findViewById(ViewIds.downloadFileName);
        statusView = layout.findViewById(ViewIds.downloadStatus);

        if (progressBar != null) {
            // A max of 100 matches the percentage that onProgress passes in.
            progressBar.setMax(100);
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        }

        if (fileNameView != null) {
            fileNameView.setText(this.fileName);
        }

        return alertDialog;
    }


}
