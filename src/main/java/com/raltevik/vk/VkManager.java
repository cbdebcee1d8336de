/*
 * Connects a VK SDK session to native code: it logs in, fetches friend lists and user profiles,
 * and sends app requests, reporting each outcome through static native callbacks. The constructor
 * hooks the instance into the hosting AppGlue activity's pause/resume, destroy and activity-result
 * events and initializes the SDK with itself as listener, so it must exist before login or any
 * request. JSON results become Lua tables whose pointer reaches native code inside
 * runOnMainThread, after which the table is released. Each request listener retries non-API errors
 * with its own counter.
 */
package com.raltevik.vk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.raltevik.crt.ext.AppDestroyHandler;
import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.AppPauseResumeHandler;
import com.raltevik.lua.Table;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKBatchRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkManager extends VKSdkListener implements AppDestroyHandler, AppGlue.ActivityResultHandler, AppPauseResumeHandler {
	
	private AppGlue _activity;
	
	// how often a request that failed with an error other than an API error is sent again
	private static final int MAX_REPEATS = 3;
	
	public VkManager (Activity activity, String appId) {
		
		// The cast throws ClassCastException if the activity does not implement AppGlue.
		_activity = (AppGlue) activity;
		_activity.registerPauseResumeHandler(this);
		_activity.registerDestroyHandler(this);
		_activity.addActivityResultHandler(this);
		
		VKSdk.initialize(this, appId);
		VKUIHelper.onCreate(_activity);
	}

	public void login(boolean allowDialog) {
		
		// When a stored session can be woken up, the user id is reported at once with no dialog.
		boolean sessionWokenUp = VKSdk.wakeUpSession();
		
		if (sessionWokenUp) {
			VKAccessToken token = VKSdk.getAccessToken();
			onLogin(token.userId);
		} else {
			// session is not active
			
			if (!allowDialog) {
				// With dialogs disallowed, a null user id tells native code that no login
				// happened.
				onLogin(null);
				return;
			}

			// Scope is set of required permissions

			String[] scope = new String[] { "friends", "messages", "notify", "offline" };
			// The outcome arrives later through onReceiveNewToken or onAccessDenied, both of which
			// call onLogin; the SDK also needs activity results, forwarded by
			// handleActivityResult.
			VKSdk.authorize(scope, true, false);
		}	

	} 
	
	/**
	 * Builds an array table with one field table per JSON object; every value is read with
	 * getString, so a numeric id such as 42 is stored as the string "42".
	 */
	private static Table _createLuaTableFromJsonItemsArray(JSONArray items) throws JSONException {
		Table result = Table.createTable(items.length(), 0);
		for (int i=0; i<items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Table itemTable = Table.createTable(0, item.length());
			Iterator<String> it = item.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = item.getString(key);
				if (key.equals("first_name") || key.equals("last_name")) {
					// Only the name fields are stored read-only; every other key stays writable.
					itemTable.setField(key, value, true); // read only
				} else {
					itemTable.setField(key, value, false); // read - write
				}
			}
			// Lua arrays start at 1, so JSON item 0 goes to index 1.
			result.setField(i+1, itemTable);
			// The local handle is released once the item table is stored in the result.
			itemTable.release();
		}
		return result;
	}
	
	public void getFriends(boolean usersWithAppInstalled, int offset, int maxCount) {
		
		VKParameters parameters = new VKParameters();
		
		// Friends request
		parameters.put("extended", "1");
		parameters.put("count", Integer.toString(maxCount));
		parameters.put("offset", Integer.toString(offset));
		// The same flag picks "request" or "invite" in sendRequest.
		parameters.put("type", usersWithAppInstalled ? "request" : "invite"); 
		parameters.put("fields", "photo_100");
		
		VKRequest request = new VKRequest("apps.getFriendsList", parameters);
		
		request.executeWithListener(new VKRequest.VKRequestListener() {
			
			@Override
			public void onComplete(final VKResponse response) {
				// Table building and the native callback run inside runOnMainThread rather than
				// directly in the SDK callback.
				runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
							Table itemsTable = _createLuaTableFromJsonItemsArray(items);
							onFriendsReceived(itemsTable.getPointer());
							// The table is released only after the native callback has returned.
							itemsTable.release();
						} catch (JSONException e) {
							// A pointer of 0 signals failure, including a response without the
							// expected fields.
							onFriendsReceived(0);
						}
					}
				});
			}

			// Each listener has its own counter, so retries count per getFriends call: with
			// MAX_REPEATS at 3 the checks pass for 0, 1 and 2, so a request is sent at most four
			// times.
			private int _repeats;

			@Override
			public void onError(VKError error) {
				// an error reported by the API: retrying won't help
				if (error.errorCode != VKError.API_ERROR && _repeats++ < MAX_REPEATS) {
					// Any other error repeats the same request, at most MAX_REPEATS times; an error
					// that keeps recurring then reaches the native side as a failure.
					error.request.repeat();
				} else {
					// Unlike onComplete, the failure is reported without runOnMainThread.
					onFriendsReceived(0);
				}
			}

		});
	}
	
	public void getUsers(String[] userIds) {
		VKParameters parameters = new VKParameters();
		parameters.put("user_ids", TextUtils.join(",", userIds));
		parameters.put("fields", "photo_100");
		
		VKRequest request = new VKRequest("users.get", parameters);

		request.executeWithListener(new VKRequest.VKRequestListener() {

			@Override
			public void onComplete(final VKResponse response) {
				runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Here the response field is the array itself, while
							// apps.getFriendsList nests it under items.
							JSONArray items = response.json.getJSONArray("response");
							Table itemsTable = _createLuaTableFromJsonItemsArray(items);
							onUsersReceived(itemsTable.getPointer());
							itemsTable.release();
						} catch (JSONException e) {
							onUsersReceived(0);
						}
					}
				});
			}

			private int _repeats;

			@Override
			public void onError(VKError error) {
				if (error.errorCode != VKError.API_ERROR && _repeats++ < MAX_REPEATS) {
					error.request.repeat();
				} else {
					onUsersReceived(0);
				}
			}

		});
	}
	
	public void sendRequest(String[] targetUserIds, boolean usersWithAppInstalled, String text, 
							String requestName, String conversionKey) {
		
		// The shared parameters are copied into each request; name and key are added only when
		// non-null.
		Map<String, Object> commonParams = new HashMap<String, Object>(4);
		commonParams.put("text", text);
		commonParams.put("type", usersWithAppInstalled ? "request" : "invite");
		
		if (requestName != null) {
			commonParams.put("name", requestName);
		}
		
		if (conversionKey != null) {
			commonParams.put("key", conversionKey);
		}
		
		// One apps.sendRequest call per target user, all sent as one batch.
		VKRequest[] requests = new VKRequest[targetUserIds.length];
		
		for (int i=0; i<targetUserIds.length; i++) {			
			VKParameters params = new VKParameters(commonParams);
			params.put("user_id", targetUserIds[i]);
			
			VKRequest request = new VKRequest("apps.sendRequest", params);
			requests[i] = request;
		}
		
		VKBatchRequest batchRequest = new VKBatchRequest(requests);
		
		batchRequest.executeWithListener(new VKBatchRequest.VKBatchRequestListener() {

			@Override
			public void onComplete(VKResponse[] responses) {
				// Success is reported once for the whole batch; the individual responses are not
				// examined.
				onSendRequestFinished(true);
			}

			private int _repeats;

			@Override
	        public void onError(VKError error) {
				// Same retry rule, with one counter for the whole batch.
				if (error.errorCode != VKError.API_ERROR && _repeats++ < MAX_REPEATS) {
					error.request.repeat();
				} else {
					onSendRequestFinished(false);
				}
	        }
			
		});
	}
	
	@Override
	public void onCaptchaError(VKError captchaError) {
        // Shows the SDK's captcha dialog when the API asks for one.
        VKCaptchaDialog dialog = new VKCaptchaDialog(captchaError);
        dialog.show();
    }
	
	@Override
	public void onTokenExpired(VKAccessToken expiredToken) {
		
	}

	@Override
	public void onAccessDenied(final VKError authorizationError) {
		// A denial reaches native code as a null user id, the same as a login refused without a
		// dialog.
		onLogin(null);
	}

	@Override
	public void onReceiveNewToken(VKAccessToken newToken) {
		onLogin(newToken.userId);
	}

	@Override
	public void onAcceptUserToken(VKAccessToken token) {
	
	}

	@Override
	public void onRenewAccessToken(VKAccessToken token) {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		// Resume and destroy are passed to VKUIHelper; onPause does nothing.
		VKUIHelper.onResume(_activity);
	}

	@Override
	public void onDestroy() {
		VKUIHelper.onDestroy(_activity);
	}
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		VKUIHelper.onActivityResult(_activity, requestCode, resultCode, data);
		// Returns false after forwarding, whether or not the SDK used the result.
		return false;
	}

	public native static void onLogin(String user_id);
	public native static void onFriendsReceived(long answerPointer); // table
	public native static void onUsersReceived(long answerPointer); // table
	public native static void onSendRequestFinished(boolean success);
	public native static void runOnMainThread(Runnable runnable);
	
}
