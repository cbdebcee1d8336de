/*
 * Downloads the app's resources from the configured server before letting it run, and stores the
 * package version once a download completes so later launches can skip it. start() asks the user
 * for permission. An InitialConnectTask then shows a progress dialog while, in the background, it
 * asks the server for the URLs of a common archive, a native archive chosen by OS level and CPU,
 * and a texture file chosen by GPU extensions. On success the queued Downloader runs; its
 * completion records the version in the activity's preferences and allows the run. Download
 * failure, cancellation or a confirmed Back vetoes it, and a failed URL lookup offers a retry
 * through the same connect runnable.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.raltevik.crt.ext.http.Downloader;
import com.raltevik.crt.ext.http.FileResourceEntry;
import com.raltevik.crt.ext.http.ZipResourceEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CreatAppRunner extends AppRunnerCommon {
    private static String TAG = "java.CreatAppRunner";

    /**
     * Preference key holding the package versionCode whose resources were last fully downloaded.
     */
    private static final String RESOURCES_KEY = "resources_versionCode";
    /**
     * Both version fields stay 0 if the package lookup in the constructor fails.
     */
    private int _packageVersionCode;
    private int _targetSdkVersion;
    private static final int DEFAULT_BUFFER_READER_SIZE = 8192;

    /**
     * Progress dialog shown during the URL lookups. A confirmed Back calls cancel(false), which
     * does not interrupt doInBackground; once it returns, onCancelled runs instead of
     * onPostExecute.
     */
    private class InitialConnectUI {
        Dialog _dlg;
        AsyncTask<String, Void, String> _asyncTask;

        public InitialConnectUI(AsyncTask<String, Void, String> asyncTask) {
            _asyncTask = asyncTask;
            _dlg = ProgressDialog.show(
                    _activity, "",
                    AppDialog.getResourceString(R.string.runner_connecting),
                    false);
            _dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dlg, final int keyCode, KeyEvent keyEvent) {
                    return handleBackKeyAsCancelDialog(keyCode, keyEvent, new Runnable() {
                        @Override
                        public void run() {
                            _asyncTask.cancel(false);
                        }
                    });
                }
            });
            _dlg.show();
        }

        /**
         * Also closes a Back confirmation that may still be open over the progress dialog, then
         * drops both references.
         */
        public void finish() {
            closeAlertDialog();
            _dlg.dismiss();
            _dlg = null;
            _asyncTask = null;
        }
    }

    /**
     * Result contract: doInBackground returns null on success or an error message, which
     * onPostExecute uses to choose between downloading and offering a retry.
     */
    private class InitialConnectTask extends AsyncTask<String, Void, String> {
        InitialConnectUI _initialConnectUI;
        Downloader _downloader;

        @Override
        protected void onPreExecute() {
            _initialConnectUI = new InitialConnectUI(this);
            // The downloader callbacks end the normal flow: completion first saves the version,
            // then allows the run; a failed download vetoes it.
            _downloader = new Downloader(
                    _activity,
                    new Downloader.Handler() {
                        @Override
                        public void onComplete() {
                            _believeInResources();
                            allowRun("download completed");
                        }

                        @Override
                        public void onCancel() {
                            vetoRun("download failed");
                        }
                    });
            // Back on the download view asks for confirmation; confirming cancels the download and
            // vetoes. The view must be focusable to receive key events, which is why focus is
            // enabled below.
            _downloader.getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    return handleBackKeyAsCancelDialog(keyCode, keyEvent, new Runnable() {
                        @Override
                        public void run() {
                            // The downloader may already be cleared by an earlier cancel, so it is
                            // cancelled only once.
                            if (_downloader != null) {
                                _downloader.cancelDownload();
                                _downloader = null;
                            }
                            vetoRun("download canceled");
                        }
                    });
                }
            });
            _downloader.getView().setFocusable(true);
            _downloader.getView().setFocusableInTouchMode(true);
            // Keeps the display on so the screen does not sleep during a long download.
            _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            _downloader.getView().setKeepScreenOn(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Each _getResourcesUrl call blocks on an HTTP round trip, which is why the
                // entries are built off the UI thread; any IOException abandons the whole list.
                _downloader.addResource(new ZipResourceEntry(
                        _getResourcesUrl("common.dat"),
                        PlatformDetector.externalOrInternalFilesDir,
                        0, 0));

                PlatformDetector platformDetector = PlatformDetector.getInstance();
                // Example: an ARMv7 device with NEON and targetSdkVersion 19 gets
                // native_19_armv7_neon.dat, while a device on API 8 or older that is not ARMv7
                // gets native_8_armv6.dat.
                StringBuilder nativeName = new StringBuilder("native");
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    nativeName.append("_8");
                } else {
                    nativeName.append("_").append(_targetSdkVersion);
                }
                if (!platformDetector.isARMv7()) {
                    nativeName.append("_armv6");
                } else {
                    nativeName.append("_armv7");
                    if (PlatformDetector.isNeonSupported) {
                        nativeName.append("_neon");
                    } else {
                        nativeName.append("_norm");
                    }
                }
                nativeName.append(".dat");

                _downloader.addResource(new ZipResourceEntry(
                        _getResourcesUrl(nativeName.toString()),
                        PlatformDetector.internalFilesDir,
                        0, 0));

                // The first match wins: forced mali, then ATC (adreno), PVRTC (powervr), S3TC or
                // all three DXT formats (tegra), else mali. Unless mali is forced, glExtensions
                // must be non-null here.
                String textureSetName;
                String glExtensions = platformDetector.getPlatformInfo().get("glExtensions");
                if (_droidApp.forceMaliTextures) {
                    textureSetName = "mali";
                } else if (glExtensions.indexOf("GL_AMD_compressed_ATC_texture") >= 0 ||
                        glExtensions.indexOf("GL_ATI_texture_compression_atitc") >= 0) {
                    textureSetName = "adreno";
                } else if (glExtensions.indexOf("GL_IMG_texture_compression_pvrtc") >= 0) {
                    textureSetName = "powervr";
                } else if (glExtensions.indexOf("GL_OES_texture_compression_S3TC") >= 0 ||
                           glExtensions.indexOf("GL_EXT_texture_compression_s3tc") >= 0  ||
                          (glExtensions.indexOf("GL_EXT_texture_compression_dxt1") >= 0 &&
                           glExtensions.indexOf("GL_EXT_texture_compression_dxt3") >= 0 &&
                           glExtensions.indexOf("GL_EXT_texture_compression_dxt5") >= 0)) {
                    textureSetName = "tegra";
                } else {
                    textureSetName = "mali";
                }
                // Example: the adreno set gives textures.adreno.gaz, saved under the same name in
                // the external-or-internal files dir.
                String textureName = String.format("textures.%s.gaz", textureSetName);

                _downloader.addResource(new FileResourceEntry(
                        _getResourcesUrl(textureName),
                        new File(PlatformDetector.externalOrInternalFilesDir, textureName).getPath(),
                        0, null));

                return null;
            } catch (IOException ex) {
                return String.format("resources filling for download failed: %s", ex.toString());
            }
        }

        /**
         * Runs only if the task was not cancelled. On failure the downloader is dropped and the
         * retry dialog re-runs _beginConnectRunnable, which creates a fresh InitialConnectTask,
         * because an AsyncTask instance can execute only once.
         */
        @Override
        protected void onPostExecute(String result) {
            _initialConnectUI.finish();
            _initialConnectUI = null;
            if (result == null) {
                Log.i(TAG, String.format("connecting continued with downloading"));
                _downloader.downloadCollected(false);
            } else {
                Log.e(TAG, String.format("connecting failed: %s", result));
                _downloader.cancelDownload();
                _downloader = null;
                assert(_beginConnectRunnable != null);
                showFailedInetDialog(_beginConnectRunnable);
            }
        }

        /**
         * The downloader may hold entries already queued in doInBackground, so it is cancelled
         * before vetoing.
         */
        @Override
        protected void onCancelled() {
            Log.w(TAG, String.format("connecting canceled"));
            _initialConnectUI.finish();
            _initialConnectUI = null;
            if (_downloader != null) {
                _downloader.cancelDownload();
                _downloader = null;
            }
            vetoRun("communication cancelled");
        }
    }

    /**
     * The version codes read here are what checkResources compares and _believeInResources stores.
     */
    public CreatAppRunner(Activity activity) {
        super(activity);
        try {
            PackageInfo packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            _packageVersionCode = packageInfo.versionCode;
            _targetSdkVersion = _activity.getApplicationInfo().targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean checkResources() {
        // A missing key reads as 0. Resources count as current only when the stored code equals
        // this package's versionCode, so a package update triggers a new download.
        int resources_versionCode = _activity.getPreferences(Activity.MODE_PRIVATE).getInt(RESOURCES_KEY, 0);
        return resources_versionCode == _packageVersionCode;
    }

    private void _believeInResources() {
        SharedPreferences prefs = _activity.getPreferences(Activity.MODE_PRIVATE);
        // commit() writes synchronously, so the version is stored before allowRun lets the app
        // proceed.
        prefs.edit().putInt(RESOURCES_KEY, _packageVersionCode).commit();
    }

    /**
     * Created once on first use and reused for the first attempt and for every retry from
     * showFailedInetDialog.
     */
    private Runnable _beginConnectRunnable;
    @Override
    protected void start() {
        // With no address and no force there is nothing to connect to, so the run is allowed at
        // once.
        if (!_droidApp.force && _droidApp.address == null) {
            allowRun("empty or temporary droidapp is not specified");
        } else {
            try {
                if (_beginConnectRunnable == null) {
                    _beginConnectRunnable = new Runnable() {
                        @Override
                        public void run() {
                            new InitialConnectTask().execute("");
                        }
                    };
                }
                showCustomAskInetDialog(_beginConnectRunnable);
            } catch (Resources.NotFoundException ex) {
                Log.e(TAG, "some obliterate resources information is not found");
                ex.printStackTrace();
                allowRun("cannot continue to connect");
            }
        }
    }

    private String _getScriptUrl(String filename) {
        return String.format("https://%s/%s", _droidApp.address, filename);
    }

    /**
     * Two-step lookup: the server script's first response line is the real resource URL. A non-200
     * response, an empty body (readLine returns null and new URL rejects it) or a non-https answer
     * each reach doInBackground as an IOException.
     */
    private String _getResourcesUrl(String filename) throws IOException {
        final String scriptUrlStr = _getScriptUrl(filename);
        Log.i(TAG, String.format("getting resources url by: %s", scriptUrlStr));
        URL scriptUrl = new URL(scriptUrlStr);
        HttpURLConnection conn = (HttpURLConnection)scriptUrl.openConnection();
        URL url;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String errorMsg = String.format("failed to get result url using script url: %s", scriptUrlStr);
                Log.e(TAG, "\t" + errorMsg);
                throw new IOException(errorMsg);
            }
            // getResponseCode() has already opened the connection, so this connect() call is
            // ignored.
            conn.connect();
            InputStream in = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in), DEFAULT_BUFFER_READER_SIZE);
            // the script answers with the resource url on its first line; resources come only over https
            url = new URL(br.readLine());
            if (!"https".equals(url.getProtocol())) {
                throw new IOException(String.format("resources url is not https: %s", url));
            }
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect();
        }
        String resultUrlStr = url.toString();
        Log.i(TAG, "\t" + String.format("resources result url: %s", resultUrlStr));
        return resultUrlStr;
    }
}
