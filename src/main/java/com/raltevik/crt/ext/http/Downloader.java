/*
 * Fetches a list of resource entries over HTTP, one at a time on a background thread, and hands
 * each response body to that entry's store method. Progress shows in a horizontal bar and a text
 * line laid over the activity. The UI is built and changed on the main thread, while the worker
 * posts progress and its outcome back through runOnUiThread. The _thread field is the shared
 * token: the worker keeps checking that it still equals itself. So clearing it in cancelDownload,
 * or replacing it through a new downloadCollected, makes an older worker stop without calling the
 * handler.
 */
package com.raltevik.crt.ext.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltevik.crt.ext.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the collected resource entries one after another on a thread of its own and shows the
 * progress in its download view. The handler hears onComplete once every entry is in place, or
 * onCancel when the user gives up after a failure; cancelDownload stops it without a callback.
 */
public class Downloader {
    private static String TAG = "java.Downloader";

    /**
     * Chunk size copyToFile reads and writes per loop pass.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Both methods run on the UI thread: onComplete from _finishOnUiThread, onCancel from the
     * dialog's give-up button.
     */
    public interface Handler {
        void onComplete();
        void onCancel();
    }

    /** A resource address and what its body becomes. */
    public static abstract class ResourceEntry {
        final String _url;
        /**
         * Expected body length in bytes; _fetch uses it as the progress total only when the
         * response has no positive Content-Length.
         */
        final int _size;

        ResourceEntry(String url, int size) {
            _url = url;
            _size = size;
        }

        /**
         * Runs on the download thread with the response body. The stream it gets throws
         * InterruptedIOException once the download is cancelled, and any IOException thrown here
         * counts as a failure of this entry.
         */
        abstract void store(InputStream in) throws IOException;
    }

    private final Activity _activity;
    private final Handler _handler;
    private final LinearLayout _view;
    private final ProgressBar _progressBar;
    private final TextView _progressText;
    private boolean _progressTextSmall;
    /**
     * Zero or negative means the first failure ends the run and shows the failure dialog.
     */
    private long _autoRetrySleepTime;
    /**
     * Guarded by its own lock; downloadCollected copies it, so adds or resets during a running
     * download do not change what that download fetches.
     */
    private final List<ResourceEntry> _entries = new ArrayList<ResourceEntry>();
    // the running download thread; null when none runs or the download was cancelled
    private volatile Thread _thread;
    /**
     * Last percent shown or posted; -1 only until the constructor's _setProgress(0). _postProgress
     * compares against it to skip repeat posts.
     */
    private volatile int _percent = -1;
    /**
     * The open request or failure dialog, kept so cancelDownload can dismiss it; only read and
     * written on the UI thread.
     */
    private AlertDialog _dialog;

    public Downloader(Activity activity, Handler handler) {
        this(activity, handler, true);
    }

    /** Must be called on the UI thread; the download view shows at once when showDownloadView is set. */
    public Downloader(Activity activity, Handler handler, boolean showDownloadView) {
        _activity = activity;
        _handler = handler;
        _view = new LinearLayout(activity);
        _view.setOrientation(LinearLayout.VERTICAL);
        _view.setGravity(Gravity.CENTER);
        // The horizontal style gives a determinate bar, and a max of 100 lets percents be set
        // directly.
        _progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        _progressBar.setMax(100);
        _view.addView(_progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _progressText = new TextView(activity);
        _progressText.setGravity(Gravity.CENTER);
        _view.addView(_progressText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _setProgress(0);
        if (showDownloadView) {
            showDownloadView();
        }
    }

    public View getView() {
        return _view;
    }

    public void showDownloadView() {
        // The parent check lets this be called again without adding the same view to the content a
        // second time.
        if (_view.getParent() == null) {
            _activity.addContentView(_view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        _view.setVisibility(View.VISIBLE);
    }

    public void setProgressTextSmall(boolean small) {
        _progressTextSmall = small;
        // Redraws the current percent with the newly chosen text format.
        _setProgress(_percent);
    }

    /** A failed download is retried after this pause instead of ending; 0 turns it off. */
    public void setAutoRetrySleepTime(long ms) {
        _autoRetrySleepTime = ms;
    }

    public void addResource(ResourceEntry entry) {
        synchronized (_entries) {
            _entries.add(entry);
        }
    }

    public void resetResources() {
        synchronized (_entries) {
            _entries.clear();
        }
    }

    /** Starts downloading the collected entries; with askFirst the request dialog comes first. */
    public void downloadCollected(boolean askFirst) {
        if (askFirst) {
            // The dialog's yes button calls downloadCollected(false), which takes the path below;
            // its other button ends with onCancel.
            _showDialog(R.string.downloader_request_head, R.string.downloader_request_msg,
                    R.string.downloader_request_remove);
            return;
        }
        final List<ResourceEntry> entries;
        synchronized (_entries) {
            // Snapshot taken under the lock, so the worker never iterates the shared list.
            entries = new ArrayList<ResourceEntry>(_entries);
        }
        Log.i(TAG, String.format("downloading %d resources", entries.size()));
        // A view that was never attached to the activity is left as it is.
        if (_view.getParent() != null) {
            _view.setVisibility(View.VISIBLE);
            _view.requestFocus();
        }
        _setProgress(0);
        // Storing the new thread makes any worker left from an earlier call see _thread != self
        // and return.
        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                _download(entries);
            }
        }, "Downloader");
        _thread.start();
    }

    /** May be called on any thread; no handler method is called afterwards. */
    public void cancelDownload() {
        Log.i(TAG, "download cancel requested");
        Thread thread = _thread;
        // Cleared before interrupting, so the worker's checks fail. The interrupt also ends a
        // retry pause at once.
        _thread = null;
        if (thread != null) {
            thread.interrupt();
        }
        // Posted because this may run off the UI thread, and _dialog and the view belong to it.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_dialog != null) {
                    _dialog.dismiss();
                    _dialog = null;
                }
                _view.setVisibility(View.GONE);
            }
        });
    }

    private void _download(List<ResourceEntry> entries) {
        final Thread self = Thread.currentThread();
        int index = 0;
        while (index < entries.size()) {
            try {
                _fetch(entries.get(index), index, entries.size(), self);
                // The index advances only after a successful fetch, so a retry starts the failed
                // entry from its beginning.
                index++;
            } catch (IOException ex) {
                // A failure caused by cancelling is not reported.
                if (_thread != self) {
                    return;
                }
                Log.e(TAG, String.format("download failed: %s", ex.toString()));
                if (_autoRetrySleepTime <= 0) {
                    _finishOnUiThread(self, false);
                    return;
                }
                try {
                    // After the pause the loop fetches the same index again, with no limit on
                    // attempts.
                    Thread.sleep(_autoRetrySleepTime);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Checked after every entry, so a cancel between entries stops before the next
            // connection.
            if (_thread != self) {
                return;
            }
        }
        _finishOnUiThread(self, true);
    }

    private void _fetch(ResourceEntry entry, final int index, final int count, final Thread self) throws IOException {
        Log.i(TAG, String.format("downloading: %s", entry._url));
        HttpURLConnection conn = (HttpURLConnection) new URL(entry._url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("HTTP %d for %s", conn.getResponseCode(), entry._url));
            }
            // A Content-Length of 0 or -1 falls back to the entry's size. If that is also 0,
            // progress moves only when an entry finishes.
            final long total = conn.getContentLength() > 0 ? conn.getContentLength() : entry._size;
            entry.store(new FilterInputStream(conn.getInputStream()) {
                long _read;

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // Checked on every read, so store stops at its next read once the download is
                    // cancelled.
                    if (_thread != self) {
                        throw new InterruptedIOException("download canceled");
                    }
                    int n = super.read(buffer, offset, length);
                    if (n > 0 && total > 0) {
                        _read += n;
                        // The entry's own share is capped at 100 when more bytes arrive than
                        // expected. With 4 entries, index 1 and half its bytes read, this gives
                        // (100 + 50) / 4 = 37.
                        _postProgress((int) ((index * 100 + Math.min(_read * 100 / total, 100)) / count));
                    }
                    return n;
                }
            });
        } finally {
            // Runs on failure too, so a failed attempt does not keep its connection before a
            // retry.
            conn.disconnect();
        }
        // Marks the entry as fully done even if the byte count never reached the total; for index
        // 1 of 4 this is 200 / 4 = 50.
        _postProgress((index + 1) * 100 / count);
    }

    private void _postProgress(final int percent) {
        // Set on the worker before the UI applies it, so a run of reads with the same percent
        // posts once.
        if (percent != _percent) {
            _percent = percent;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _setProgress(percent);
                }
            });
        }
    }

    private void _setProgress(int percent) {
        _percent = percent;
        _progressBar.setProgress(percent);
        // The chosen format string gets the percent as its argument.
        _progressText.setText(_activity.getString(
                _progressTextSmall ? R.string.downloader_progress_small : R.string.downloader_progress, percent));
    }

    private void _finishOnUiThread(final Thread worker, final boolean completed) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // a cancel that came in meanwhile wins
                if (_thread != worker) {
                    return;
                }
                // Clearing the token marks that no download runs, so a later cancelDownload only
                // hides the view.
                _thread = null;
                if (completed) {
                    Log.i(TAG, "download completed");
                    _view.setVisibility(View.GONE);
                    _handler.onComplete();
                } else {
                    // On failure, yes starts downloadCollected(false) again, which fetches the
                    // whole list from index 0; no ends with onCancel.
                    _showDialog(R.string.downloader_fail_head, R.string.downloader_fail_msg, android.R.string.no);
                }
            }
        });
    }

    // yes downloads the collected entries, the other button gives up with onCancel
    private void _showDialog(int headId, int msgId, int giveUpId) {
        // Not cancelable, so back cannot close it and the user must choose one of the two buttons.
        _dialog = new AlertDialog.Builder(_activity)
                .setCancelable(false)
                .setTitle(headId)
                .setMessage(msgId)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        dlg.dismiss();
                        _dialog = null;
                        downloadCollected(false);
                    }
                })
                .setNegativeButton(giveUpId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        dlg.dismiss();
                        _dialog = null;
                        _view.setVisibility(View.GONE);
                        _handler.onCancel();
                    }
                })
                .create();
        _dialog.show();
    }

    /** Writes the stream to the file, making its folder first. */
    static void copyToFile(InputStream in, File file) throws IOException {
        // getAbsoluteFile gives a relative path a parent folder to create before the file is
        // opened.
        file.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Reads until the stream returns -1 and leaves the input open for the caller. For a
            // ZipInputStream that end comes at the close of the current zip entry.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closes the file even when a read or write throws.
            out.close();
        }
    }
}
