/*
 * Connects the Facebook SDK to native code. Login, profile loading, friend loading and invites are
 * each posted to the activity's UI thread, and their results go back through the static native
 * callbacks at the end of the class. A status callback follows the session in the three-value
 * State and reports only changes between opened and not opened. The activity must implement
 * AppGlue so that activity results reach the current session. The load and invite methods pass
 * whatever session login or logout last left in _session.
 */
package com.raltevik.socialNetwork.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raltevik.crt.ext.AppGlue;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.List;

import org.json.JSONException;

public class FacebookAdapter  
{ 
	/**
	 * Adapter-side view of the session, used only to decide when onSessionOpenedChanged should
	 * fire.
	 */
	private enum State {
		Closed, Opening, Opened
	};
	
	private static final String TAG = "facebook.android.java";

	private Activity _activity;

	private Session _session;
	private State _state;
	
	/**
	 * Hands activity results to the session so the SDK can finish its login flow; with no session
	 * it reports the result as unhandled.
	 */
	private AppGlue.ActivityResultHandler _activityResultHandler = new AppGlue.ActivityResultHandler() {
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			return _session != null ? _session.onActivityResult(_activity, requestCode, resultCode, data) : false;
		}
	};
	
	private Session.StatusCallback _statusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			Log.d(TAG, "StatusCallback.call; state: " + state);
			boolean isOpened = session.isOpened();
			boolean isOpening = session.getState() == SessionState.OPENING;
			
			// An event fires when Opening ends in any non-opening state, or when opened-ness flips
			// from Closed or Opened. For example, Opening followed by a failed login gives
			// isOpening false and sends false. Closed followed by OPENING, or Opened followed by a
			// token refresh that stays open, sends nothing.
			boolean isNeedSendEvent = (_state == State.Opening && !isOpening)
					|| (_state == State.Closed && isOpened) || (_state == State.Opened && !isOpened);
			
			if (isNeedSendEvent) {
				_state = isOpened ? State.Opened : State.Closed;
				onSessionOpenedChanged(isOpened);
			}
		}
	};
	
	private Request.GraphUserCallback _graphUserCallback = new Request.GraphUserCallback() {
		public void onCompleted(GraphUser user, Response response) {
			Log.d(TAG, "GraphUserCallback.onCompleted; user: " + user);
	    	if (user != null)
	    		onPersonalData(_getUserData(user));
		}
	};
	
	/**
	 * One onFriendDataNext per user, always bracketed by start and finish, even for an empty list.
	 */
	private Request.GraphUserListCallback _graphUserListCallback = new Request.GraphUserListCallback() {
		public void onCompleted(List<GraphUser> users, Response response) {
			Log.d(TAG, "GraphUserListCallback.onCompleted; users: " + users);
			onFriendDataStart();
			for (GraphUser user : users)
				onFriendDataNext(_getUserData(user));
			onFriendDataFinish();
		}
	};

	public FacebookAdapter(Activity activity) {
		Log.d(TAG, "()");
		_activity =activity;
		_state = State.Closed;
		
		// Throws ClassCastException unless the activity implements AppGlue; the handler is
		// registered once per adapter.
		AppGlue appGlue = (AppGlue)_activity;
		appGlue.addActivityResultHandler(_activityResultHandler);
	}
	
	protected void finalize() throws Throwable {
		Log.d(TAG, "~()");
	    super.finalize();
	}
   
	public void login(final String appId, final boolean isRequire) {
		Log.d(TAG, "login() request");
		_activity.runOnUiThread(new Runnable() {
	      	public void run() {
	      		Log.d(TAG, "login() process, appId: " + appId);
	      		_state = State.Opening;
	      		// Reuses the SDK's active session unless there is none or it is closed, in which
	      		// case a new one for appId becomes the active session.
	      		_session = Session.getActiveSession();
	      		if (_session == null || _session.getState().isClosed()) {
	      			_session = new Session.Builder(_activity).setApplicationId(appId).build();
	      			Session.setActiveSession(_session);
	      		}
			    // A cached token opens silently. Otherwise a created session opens only when isRequire
			    // is set; an opened or opening one is not opened again. Else _state is left at
			    // Opening with no event until a later callback.
			    if (SessionState.CREATED_TOKEN_LOADED.equals(_session.getState()) || (isRequire && SessionState.CREATED.equals(_session.getState()))) {
			    	// Only these two read permissions are requested; _statusCallback then drives
			    	// all state changes.
			    	Session.OpenRequest openRequest = new Session.OpenRequest(_activity).setPermissions("user_friends", "public_profile").setCallback(_statusCallback);
			    	_session.openForRead(openRequest);
			    }
			}
		});      
	}

	public void logout() {
		Log.d(TAG, "logout()");
		if (_session != null) {
			// Clearing _session makes the result handler return false and gives later requests a
			// null session.
			_session.close();
			_session = null;
		}
	}
	
	/**
	 * Id, link and names come from typed getters. The other fields are read from the raw JSON,
	 * each in its own try. A missing key, such as "birthday", leaves only that field at its
	 * default and the rest are still filled.
	 */
	private FacebookUserData _getUserData(GraphUser user) {
		FacebookUserData userData = new FacebookUserData();
		userData.id = user.getId();
		userData.link = user.getLink();
		userData.firstName = user.getFirstName();
		userData.lastName = user.getLastName();
		
		try { userData.pictureUrl = (user.getInnerJSONObject().getJSONObject("picture").getJSONObject("data")).getString("url"); } catch (JSONException e) {}
		try { userData.gender = user.getInnerJSONObject().getString("gender"); } catch (JSONException e) {}
		try { userData.birthday = user.getInnerJSONObject().getString("birthday"); } catch (JSONException e) {}
		try { userData.locale = user.getInnerJSONObject().getString("locale"); } catch (JSONException e) {}
		try { userData.installed = user.getInnerJSONObject().getBoolean("installed"); } catch (JSONException e) {}
		return userData;
	}
	
	private Bundle _getRequestParams() {
		Bundle params = new Bundle();
		// Shared by the "me" and "me/friends" requests, so friends carry the same fields as the
		// own profile.
		params.putString("fields", "id, first_name, last_name, gender, link, birthday, picture, locale, installed");
		return params;
    }
	
	public void loadPersonalData() {
		Log.d(TAG, "loadPersonalData() request");
		_activity.runOnUiThread(new Runnable() {
	      	public void run() {
	      		Log.d(TAG, "loadPersonalData() process");
				Request request = new Request(_session, "me", _getRequestParams(), null,
			       new Request.Callback() {
			           public void onCompleted(Response response) {
			        	   // When the response has no graph object the user is null, and the
			        	   // callback then sends nothing to native code.
			        	   _graphUserCallback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			           }
			       }
			    );
			    request.executeAsync();
			}
		});
	}
	
	public void loadFriends() {
		Log.d(TAG, "loadFriends() request");
		_activity.runOnUiThread(new Runnable() {
	      	public void run() {
	      		Log.d(TAG, "loadFriends() process");
				Request request = new Request(_session, "me/friends", _getRequestParams(), null,
			       new Request.Callback() {
			           public void onCompleted(Response response) {
				           	GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
				           	// When the result or its data list is missing, no start/finish pair is
				           	// sent at all.
				           	if (multiResult != null) {
					           	GraphObjectList<GraphObject> data = multiResult.getData();
				           		if (data != null)
				           			_graphUserListCallback.onCompleted(data.castToListOf(GraphUser.class), response);
				           	}
			           }
			       }
			    );
			    request.executeAsync();
			}
		});
	}
	
	public void inviteFriends(final String message, final String data, final String to) {
		Log.d(TAG, "inviteFriends() request");
		_activity.runOnUiThread(new Runnable() {
	      	public void run() {
	      		Log.d(TAG, "inviteFriends() process");
				Bundle params = new Bundle();
			    params.putString("message", message);

			    WebDialog.RequestsDialogBuilder builder = (new WebDialog.RequestsDialogBuilder(_activity, _session, params));
			    // data and to are optional; null skips the setter so the dialog uses its defaults.
			    if (data != null)
			    	builder.setData(data);
			    if (to != null)
			    	builder.setTo(to);
			    builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
				            String requestId = values.getString("request");
				            if (requestId != null) {
				                // invited recipients come back as "to[0]", "to[1]", ...
				                int invitedUsers = 0;
				            	for (String arg : values.keySet()) {
				            		if (arg.startsWith("to["))
				            			++invitedUsers;
				            	}
					    		onFriendsInviteFinish(invitedUsers);
				            	return;
				            }
				        }
					    // -1 stands for an error or a completion without a request id, as opposed
					    // to a count of zero or more.
					    onFriendsInviteFinish(-1);
					}
				});
			    WebDialog dialog = builder.build();
			    dialog.show();
			}
		});
	}
	
	/**
	 * Implemented in native code; the adapter calls these from its SDK callbacks and dialog
	 * listener.
	 */
	public static native void onSessionOpenedChanged(boolean connected);
	public static native void onPersonalData(FacebookUserData personalData);
	public static native void onFriendDataStart();
	public static native void onFriendDataNext(FacebookUserData friendData);
	public static native void onFriendDataFinish();
	public static native void onFriendsInviteFinish(int invitedCount);
}
