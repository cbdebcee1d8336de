/*
 * Downloads a server list over HTTP and reports completion through an OnDownloadFinish callback.
 * init creates the single instance, whose constructor starts the download when any network is
 * connected and otherwise calls the callback at once. downloadServerList runs download on a new
 * thread, which retries up to five times. On success or final failure that thread posts the
 * callback to the UI thread through the Context cast to Activity, so init needs an Activity. The
 * volatile fields carry the result and the in-progress flag between that thread and the static
 * accessors.
 */
package com.netease.unisdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 服务器列表管理器
 * 
 */
public class ServerListManager {
	
    private Context mContext;

	private static String TAG = "ServerListManager";

	private static ServerListManager mInstance = null;
	/**
	 * Set only by a successful download and never reset, so afterwards hasGetServerList no longer
	 * starts downloads.
	 */
	private volatile boolean mHasGetList = false;
	private volatile String mServerList = "";
	private OnDownloadFinish _finishCallback;
	/**
	 * Stops downloadServerList from starting a second thread while one runs. It is cleared on
	 * success or after the fifth failure.
	 */
	private volatile boolean isDownloading = false;

	/**
	 * private构造方法
	 * 
	 * @param context
	 * @param finish
	 */
	private ServerListManager(Context context, OnDownloadFinish finish) {
		this.mContext = context;
		this._finishCallback = finish;
		// Without a network the callback fires synchronously inside init, before mInstance is
		// assigned, so a callback that uses the static accessors then finds no instance.
		if (isNetworkAvailable())
			downloadServerList();
		else
			_finishCallback.onFinish();
	}

	/**
	 * 获取自身实例
	 * 
	 * @return {@link ServerListManager}对象
	 */
	public static ServerListManager getInstance() {
		return mInstance;
	}

	/**
	 * 初始化
	 * 
	 * @param activity
	 * @param finish
	 */
	public static void init(Context activity, OnDownloadFinish finish) {
		// Later calls are ignored, including the callback they pass.
		if (null == mInstance) {
			mInstance = new ServerListManager(activity, finish);
			Log.i(TAG, "---------------ServerListManager is init------------------");
		}

	}

	/**
	 * 获得有效网络
	 * 
	 * @return 是否可用
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = 
				(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
 
		} else {
			// 如果仅仅是用来判断网络连接
			// 则可以使用 cm.getActiveNetworkInfo().isAvailable();
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns true as soon as any network reports CONNECTED. A null
					// ConnectivityManager or a null list gives false.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * 下载服务器列表
	 */
	public void downloadServerList() {
		if (!isNetworkAvailable()) {
			Log.i(TAG, "-------------please check your network-----------------");
			return;
		}

		// A download already in flight makes this a no-op. With no network nothing starts either,
		// and the callback is not called.
		if (isDownloading) {
			Log.i(TAG, "---------------downing-------------");
			return;
		}

		isDownloading = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				download("http://update.example/serverlist_adr");
			}
		}).start();

	}

	/**
	 * 服务器进行访问
	 * 
	 * @param urlStr 网络地址
	 */
	private void download(String urlStr){
		Log.i(TAG, "----------------- Start GetServerList ---------------------------");
		
		int _count = 0;
		// Attempts repeat with no delay until one succeeds or the fifth failure. Any exception in
		// an attempt counts as a failure, including one from the NoticeManager.download2 call, a
		// transport error or a non-200 status.
		while (true) {
			try{							
				NoticeManager.download2("http://update.example/notice");
				
				Log.i(TAG, "----------------- Start GetServerList step 1---------------------------");
			
				HttpGet httpGet = new HttpGet(urlStr);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpGet);
				int code = httpResponse.getStatusLine().getStatusCode();
				
				Log.i(TAG, "----------------- Response Code -" + String.valueOf(code) + "--------------------------");
				
				if (code == HttpStatus.SC_OK) {
					mServerList = EntityUtils.toString(httpResponse.getEntity());
					httpClient.getConnectionManager().shutdown();
					// The list and flags are published before the callback is posted, so onFinish
					// sees mHasGetList true and the list set.
					mHasGetList = true;
					isDownloading = false;
		
					Log.i(TAG, "----------------- Response List Start--------------------------");
					Log.i(TAG, mServerList);
					Log.i(TAG, "----------------- Response List End--------------------------");
					Log.i(TAG, "----------------- Start GetServerList step 2---------------------------");
		
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG,
									"----------------- Start GetServerList step 3---------------------------");
							if (null != _finishCallback)
								_finishCallback.onFinish();
							else
								Log.i(TAG,
										"----------------- Start GetServerList step 4---------------------------");
						}
					});
				} else {
					httpClient.getConnectionManager().shutdown();
					// A non-200 status becomes an exception so that it shares the retry counting
					// below.
					throw new IOException("Response Code " + code);
				}
			} catch (Exception e) {
				_count += 1;
				Log.i(TAG, "----------------- Start GetServerList Failed "
						+ String.valueOf(_count) + "---------------------------");
				// After five failures, for example five 404 responses, the loop gives up, shows a
				// toast and still calls the callback. Callers learn that the download ended but
				// not whether it worked, and must check hasGetServerList.
				if (_count == 5) {
					isDownloading = false;
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "获取服务器列表失败", Toast.LENGTH_SHORT).show();
							if (null != _finishCallback)
								_finishCallback.onFinish();
							else
								Log.i(TAG,
										"----------------- Start GetServerList step 42---------------------------");
						}
					});
					break;
				}
				e.printStackTrace();
			}
			
			// Only success sets this, ending the loop.
			if (mHasGetList)
				break;
		}		
	}
	
	/**
	 * 是否已获取服务器列表，未获取时开始下载
	 * 
	 * @return 是否已获取
	 */
	public static boolean hasGetServerList() {
		// Returns the current flag at once, and a download it starts reports later through the
		// callback, so the first call after a failure returns false.
		if (mInstance.mHasGetList == false)
			mInstance.downloadServerList();
		Log.i(TAG, "-----------------before static  boolean   hasGetServerList()---------------------------");
		Log.i(TAG, mInstance.mHasGetList + "");
		Log.i(TAG, "-----------------after static  boolean   hasGetServerList()---------------------------");
		
		return mInstance.mHasGetList;
	}

	/**
	 * 获取服务器列表
	 * 
	 * @return 获取服务器列表
	 */
	public static String getServerList() {
		// Holds the raw response body, and stays an empty string until a download succeeds.
		return mInstance.mServerList;
	}

	/**
	 * 列表下载完成
	 * 
	 * 
	 */
	public interface OnDownloadFinish {
		public void onFinish();
	}
}
