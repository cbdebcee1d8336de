/*
 * Resolves a download server address from an app resource or a debug property, then fetches and
 * installs a resource archive from that server on request. startContentDownload launches an
 * AsyncTask that, off the UI thread, asks the server script "common.add" for an archive URL and
 * registers it with a shared Downloader; on the UI thread it then starts the download or schedules
 * a retry after a delay. The Downloader's completion and cancel callbacks funnel into
 * _onContentDownloaded. On success, that method stores the expected resources version in the
 * activity's preferences and then notifies native code. isContentDownloaded compares that stored
 * number with the expected one. The _downloadTask field is the shared state that marks a download
 * in progress and lets cancellation stop pending retries.
 */
package com.raltevik.gist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.raltevik.crt.ext.AppDialog;
import com.raltevik.crt.ext.PlatformDetector;
import com.raltevik.crt.ext.http.Downloader;
import com.raltevik.crt.ext.http.ZipResourceEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Gist {
	
	private static final String TAG = "gist.java";
	
	/**
	 * Preference key holding the version of the last successfully downloaded resources; written by
	 * _believeInResources and read by isContentDownloaded.
	 */
	private static final String RESOURCES_KEY = "resources_versionCode";
	
	/**
	 * Base address of the server; null means the feature is off, so isContentDownloaded returns
	 * true and startContentDownload reports failure at once.
	 */
	private String _gistServer;
	/**
	 * Version the app expects, parsed from the "gist_version" resource; -1 when that string is
	 * missing or not an integer, e.g. "7" gives 7 and "abc" gives -1.
	 */
	private int _resourcesVersion;
	
	private Activity _activity;
	
	private static final int DEFAULT_BUFFER_READER_SIZE = 8192;
	/**
	 * Used both as the delay before retrying a failed URL lookup and as the Downloader's own
	 * auto-retry sleep: 2 * 1000 = 2000 ms.
	 */
	private static final long AUTO_RETRY_TIME_MS = 2 * 1000;
	
	/**
	 * Non-null while a lookup or download is running; startContentDownload refuses to start a
	 * second one, and the retry runnable compares against it to detect cancellation.
	 */
	private DownloadTask _downloadTask;
	
	/**
	 * Created lazily by the first task's onPreExecute and reused by every later task, so its
	 * handler and download view are set up only once per Gist.
	 */
	Downloader _downloader;
	
	public Gist(Activity activity) {
		Log.i(TAG, "()");
		
		_activity = activity;
		
		String strResourcesVersion = AppDialog.getResourceString("gist_version");
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so both cases end up as -1.
			_resourcesVersion = Integer.parseInt(strResourcesVersion);
		}
		catch (NumberFormatException exc) {
			_resourcesVersion = -1;
		}
		
		_initGistServer();
	}
	
	// getting right gist server
	private void _initGistServer() {
		// looking for gist
		String gistFromRes = AppDialog.getResourceString("gist");
		Log.i(TAG, String.format("resources gist: %s", gistFromRes));
		// Empty strings are folded into null so that the selection below only has to test for
		// null.
		if (gistFromRes != null && gistFromRes.isEmpty()) {
			gistFromRes = null;
		}
		String currGist = PlatformDetector.debugProperties.getProperty("gist");
		Log.i(TAG, String.format("config's  gist: %s", currGist));
		if (currGist != null && currGist.isEmpty()) {
			currGist = null;
		}

		// Both modes make the same choice: the config value if present, otherwise the resource
		// value, which may itself be null and then leaves the server disabled; only the log
		// messages differ.
		if (PlatformDetector.isDebuggable) {
			if (currGist != null) {
				Log.i(TAG, "debuggable mode: using config's gist");
				_gistServer = currGist;
			}
			else {
				Log.i(TAG, "debuggable mode: using resource gist");
				_gistServer = gistFromRes;
			}
		}
		else {
			if (currGist != null) {
				Log.w(TAG, "!!!! release mode: using config's gist !!!!");
				_gistServer = currGist;
			}
			else if (gistFromRes != null) {
				Log.i(TAG, "release mode: using resource gist");
				_gistServer = gistFromRes;
			}
			else {
				Log.i(TAG, "release mode: gist is disabled");
			}
		}
	}
	
	/**
	 * The result string is null on success and an error message otherwise, and onPostExecute
	 * branches on it.
	 */
	private class DownloadTask extends AsyncTask<String, Void, String> {
		
		private String _getScriptUrl(String script) {
			// For a server S and script "common.add" this yields "S/common.add"; no slash handling
			// is done, so S must not end with one.
			return String.format("%s/%s", _gistServer, script);
		}
		
		// asks the script for the resources url (first line of the response)
		private String _getResourcesUrl(String script) throws IOException {
			String scriptUrlStr = _getScriptUrl(script);
			Log.i(TAG, String.format("getting resources url by: %s", scriptUrlStr));
			URL scriptUrl = new URL(scriptUrlStr);
			
			HttpURLConnection conn = (HttpURLConnection) scriptUrl.openConnection();
			URL url;
			try {
				// getResponseCode already sends the request, so the later connect() does nothing
				// more; a non-200 status becomes an IOException, which doInBackground turns into
				// an error message and so a retry.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String errorMsg = String.format("failed to get result url using script url: %s", scriptUrlStr);
					Log.e(TAG, "\t" + errorMsg);
					throw new IOException(errorMsg);
				}
				conn.connect();
				InputStream in = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in), DEFAULT_BUFFER_READER_SIZE);
				// Only the first line of the body is used; text that is not a valid URL throws
				// MalformedURLException, an IOException, which is handled like any connection
				// failure.
				url = new URL(br.readLine());
			} finally {
				// Runs in finally so the connection is released even when the status check throws.
				conn.disconnect();
			}
			
			String resultUrlStr = url.toString();
			Log.i(TAG, "\t" + String.format("resources result url: %s", resultUrlStr));
			return resultUrlStr;
		}
		
		@Override
        protected void onPreExecute() {
			// Both handler callbacks clear _downloadTask after reporting, so a new
			// startContentDownload is accepted once the download ends either way.
			if (_downloader == null) {
				_downloader = new Downloader(_activity, new Downloader.Handler() {
					@Override
					public void onComplete() {
						Log.i(TAG, "download completed");
						_onContentDownloaded(true);
						_downloadTask = null;
					}
					@Override
					public void onCancel() {
						Log.e(TAG, "download failed");
						_onContentDownloaded(false);
						_downloadTask = null;
					}
				}, false);
				
        		_downloader.setAutoRetrySleepTime(AUTO_RETRY_TIME_MS);
        		_downloader.setProgressTextSmall(true);
        		_downloader.showDownloadView();
			}
        }
		
		@Override
		protected String doInBackground(String... params) {
			try {
				_downloader.resetResources();
				// The archive will be placed in the external or internal files directory chosen by
				// PlatformDetector.
				_downloader.addResource(new ZipResourceEntry(_getResourcesUrl("common.add"), PlatformDetector.externalOrInternalFilesDir, 0, 0));
				
				// null tells onPostExecute that the resource list is ready to download.
				return null;
			} catch (IOException ex) {
				return String.format("resources filling for download failed: %s", ex.toString());
			}
		}
		
		@Override
        protected void onPostExecute(String connectErrorMsg) {
			if (connectErrorMsg == null) {
				Log.i(TAG, String.format("connecting continued with downloading"));
				// _downloadTask stays set during the download and is cleared only by the
				// Downloader handler callbacks.
				_downloader.downloadCollected(false); // _downloader will call _onContentDownloaded() when finished
			}
			else {
				Log.e(TAG, String.format("connecting failed: %s", connectErrorMsg));
				
				// start again after time
				Handler handler = new Handler(); 
			    // onPostExecute runs on the UI thread, so this Handler posts the retry to the main
			    // looper; retries repeat every 2000 ms until a lookup succeeds or the task is
			    // cancelled.
			    handler.postDelayed(new Runnable() { 
			         public void run() {
			        	 // Replaces the finished task, unless cancelContentDownload ran during the
			        	 // delay (or a new download was started meanwhile).
			        	 if (_downloadTask != DownloadTask.this) return;
			        	 _downloadTask = new DownloadTask();
			        	 _downloadTask.execute();
			         }
			    }, AUTO_RETRY_TIME_MS);
			}
		}
		
		@Override
        protected void onCancelled() {
			Log.w(TAG, String.format("connecting canceled"));
			// Reached only when cancel(false) succeeded; cancelContentDownload has already cleared
			// _downloadTask by then.
			_downloader.cancelDownload(); // cancel possibly started downloading
			_onContentDownloaded(false);
		}
		
	}
	
	////////////////////////////////////////////////////////////////////// callbacks
	
	private void _believeInResources() {
		// getPreferences uses a file private to this activity, so the stored version is per
		// activity, not app-wide.
		SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
		// save version of downloaded resources
        sharedPref.edit().putInt(RESOURCES_KEY, _resourcesVersion).commit();
	}
	
	/**
	 * Shared end point for success, failure and cancel; clearing _downloadTask here lets a later
	 * startContentDownload proceed.
	 */
	private void _onContentDownloaded(boolean success) {
		Log.i(TAG, String.format("_onContentDownloaded(): %b", success));
		if (_downloadTask != null) {
			_downloadTask = null;
		}
		if (success) {
			_believeInResources();
		}
		
		onContentDownloaded(this, success);
	}
	
	/**
	 * Implemented in native code, which receives this Gist and the outcome.
	 */
	public static native void onContentDownloaded(Gist gist, boolean success);
	
	////////////////////////////////////////////////////////////////////// public
	
	public boolean isContentDownloaded() {
		if (_gistServer != null) {
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			// A missing entry reads as 0, so before any successful download the result is true
			// only if the expected version is 0.
			int resourcesVersionDownloaded = sharedPref.getInt(RESOURCES_KEY, 0);
			
			// Example: expected 5 and stored 4 gives false; after a successful download stores 5
			// it gives true.
			boolean result = (resourcesVersionDownloaded == _resourcesVersion);
			Log.i(TAG, String.format("isContentDownloaded(): %b", result));
			return result;
		}
		else {
			Log.i(TAG, "isContentDownloaded(): true: gist is disabled (no gist server specified)");
			return true;
		}
	}
	
	public void startContentDownload() {
		Log.i(TAG, "startContentDownload(): requested");
		if (_gistServer != null) {
			if (_downloadTask == null) {
				// The AsyncTask is created and executed on the UI thread, where onPreExecute must
				// run to build the download view.
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_downloadTask = new DownloadTask();
						_downloadTask.execute();
					}
				});
			}
			else {
				Log.e(TAG, "startContentDownload(): failed: download task is already in process!");
			}
		}
		else {
			Log.e(TAG, "startContentDownload(): failed: no gist server specified");
			// Failure is reported synchronously on the caller's thread, not posted.
			_onContentDownloaded(false);
		}
	}
	
	public void cancelContentDownload() {
		if (_downloadTask != null) {
			Log.i(TAG, "cancelContentDownload(): requested");
			// cancel(false) does not interrupt a running doInBackground; it returns false if the
			// task already finished, in which case onCancelled will not run and its cleanup is
			// done here.
			if (!_downloadTask.cancel(false)) {
				// onCancelled() won't be called so do it manually 
				_downloader.cancelDownload();
				_onContentDownloaded(false);
			}
			// Clearing the field also makes a pending retry runnable see a different task and
			// return without restarting.
			_downloadTask = null;
		}
	}
	
}
