/*
 * Static bridge between an AppGlue activity, platform dialogs, string resources and a hidden
 * soft-keyboard input whose text goes to native code. init must run first, because every other
 * method reads the activity and context it stores, and it registers a layout listener that watches
 * for the keyboard closing. showOnScreenKeyboard builds an invisible EditText on the UI thread
 * whose listeners pass text changes and end-of-input to the native methods, and
 * hideOnScreenKeyboard tears it down. All state is held in static fields, so only one keyboard
 * session exists at a time.
 */
package com.raltevik.crt.ext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

@SuppressLint("NewApi")
public class AppDialog {
    /**
     * Layout listener created and registered by init; null until init has run.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener _listener;
    /**
     * Must run before any other method here; the AppGlue is stored three times as glue, activity
     * and context.
     */
    static public void init(AppGlue appGlue) {
        _appGlue = appGlue;
        _activity = appGlue;
        _context = appGlue;
        _listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // r receives the visible part of the window, which shrinks when the keyboard
                // overlaps it.
                Rect r = new Rect();
                _activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = _activity.getWindow().getDecorView().getRootView().getHeight();

                // the soft keyboard is taken as shown when it covers more than a third of the screen
                int heightDifference = screenHeight - (r.bottom - r.top);
                // For example, a root height of 1800 and a visible frame of 1000 give a difference
                // of 800, above 600, so the keyboard counts as shown.
                boolean isSoftKeyPadShow = (heightDifference > screenHeight / 3);
                // The flag is latched only while a keyboard EditText exists, so a keyboard opened
                // for some other view does not trigger the end logic below.
                if (_textEdit != null) {
                    if (isSoftKeyPadShow == true) {
                        bScrollBoardShow = true;
                    }
                }
                // Fires once per shown-then-hidden transition, and clearing the flag first stops
                // later layout passes from ending the input again; this covers the user closing
                // the keyboard without pressing done or back.
                if (bScrollBoardShow == true && isSoftKeyPadShow == false) {
                    bScrollBoardShow = false;
                    hideOnScreenKeyboard();
                    onScreenKeyboardTextEnd();
                }
            }
        };

        _activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(_listener);
    }
    public static String getResourceString(int id) {
        return _context.getString(id);
    }
    /**
     * getIdentifier returns 0 when no string resource has this name, and that case yields null.
     */
    public static String getResourceString(String idName) {

        int id = _activity.getResources().getIdentifier(idName, "string", _activity.getPackageName());
        return id != 0 ? getResourceString(id) : null;
    }
    /**
     * Never returns null: a missing name falls back to the platform untitled string followed by
     * the name itself.
     */
    public static String getPrintableResourceString(String idName) {
        String result = getResourceString(idName);
        if (result != null)
            return result;

        return getResourceString(android.R.string.untitled) + idName;
    }

    /**
     * Dialogs built here consume the first press of the search key (repeat count 0) by returning
     * true; repeats and other keys get default handling.
     */
    public static AlertDialog.Builder createAlertDialogBuilder() {
        return new AlertDialog.Builder(_context)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                            }
                        }
                );
    }
    /**
     * The OK button finishes the activity, so an error shown this way ends the screen once the
     * user confirms.
     */
    public static void showErrorDialog(String message) {
        Log.e(TAG, String.format("showErrorDialog: %s", message));
        final AlertDialog.Builder builder = createAlertDialogBuilder()
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(getResourceString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _activity.finish();
                    }
                });

        builder.create().show();
    }

    /**
     * Returns at once, since the EditText is built later on the UI thread; it expects no session
     * to be active, which the assert below checks only when assertions are enabled.
     */
    public static void showOnScreenKeyboard() {
        Log.i(TAG, "showOnScreenKeyboard() requested");

        _activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "showOnScreenKeyboard() performing");

                // Keeps the soft keyboard visible for this session; hideOnScreenKeyboard switches
                // the mode back to always hidden.
                _activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        );

                assert (_textEdit == null);
                _textEdit = new EditText(_context);
                // A 1x1 view added to the content gives the keyboard a target without taking
                // screen space, and alpha 0 with a hidden cursor keeps it invisible.
                _activity.addContentView(_textEdit, new ViewGroup.LayoutParams(1, 1));

                _textEdit.setAlpha(0.0f);
                _textEdit.setCursorVisible(false);

                // Single-line input makes the keyboard offer an action key instead of a newline,
                // and the no-fullscreen flag keeps the app visible in landscape.
                _textEdit.setSingleLine();
                _textEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

                _textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                Log.d(TAG, "onTextEnd>  action> " + String.valueOf(actionId));

                                // Done and Next both end the input; returning false still lets
                                // default handling run.
                                if (actionId == EditorInfo.IME_ACTION_DONE)
                                    onScreenKeyboardTextEnd();
                                else
                                if (actionId == EditorInfo.IME_ACTION_NEXT)
                                    onScreenKeyboardTextEnd();

                                return false;
                            }
                        }
                        );

                _textEdit.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            // Sends the whole current text, not the change, to both native
                            // callbacks, and skips events that arrive when no session is active.
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (_textEdit != null) {
                                    // The text is copied into a final local so the queued runnable
                                    // sends the value seen now, even if more typing follows before
                                    // it runs.
                                    final String text = _textEdit.getText().toString();
                                    Log.d(TAG, "onTextChanged(): " + text);
                                    onScreenKeyboardTextChanged0(text);
                                    // The first callback runs here on the UI thread, while the
                                    // second is deferred through the app view's queueEvent.
                                    _appGlue.getAppView().queueEvent(new Runnable() {
                                        public void run() {
                                            onScreenKeyboardTextChanged1(text);
                                        }
                                    });
                                }
                            }
                        }
                        );

                _textEdit.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Both key down and key up reach this listener, so the back key
                                // calls onScreenKeyboardTextEnd for each of them.
                                int action = event.getAction();
                                Log.d(TAG, "onKey(): " + String.valueOf(keyCode) + ": " + action);
                                // The back key ends text entry but stays unconsumed so normal
                                // back handling still runs.
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                    onScreenKeyboardTextEnd();

                                return false;
                            }
                        }
                        );

                // Opening the keyboard is posted until focus arrives, and removing the post on
                // focus loss keeps a pending request from opening it after the session ends.
                final Runnable showImeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        boolean rc = imm.showSoftInput(_textEdit, 0);
                        Log.d(TAG, "\t InputMethodManager.showSoftInput: " + String.valueOf(rc));
                    }
                };

                _textEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                Log.d(TAG, "onFocusChange(): " + String.valueOf(hasFocus));
                                if (hasFocus) {
                                    v.post(showImeRunnable);
                                } else {
                                    v.removeCallbacks(showImeRunnable);
                                    InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    boolean rc = imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    Log.d(TAG, "\t InputMethodManager.hideSoftInputFromWindow(): " + String.valueOf(rc));
                                }
                            }
                        }
                        );

                // Gaining focus triggers the focus listener above, which posts showImeRunnable.
                boolean isFocused = _textEdit.requestFocus();
                assert isFocused;
            }
        }
                         );
    }

    /**
     * Does nothing without a session; otherwise the teardown runs later on the UI thread, in the
     * order hide keyboard, clear focus, detach view, clear field.
     */
    public static void hideOnScreenKeyboard() {
        Log.i(TAG, "hideOnScreenKeyboard() requested");
        if (_textEdit == null)
            return ;

        _activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "hideOnScreenKeyboard() performing");

                InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean rc = imm.hideSoftInputFromWindow(_textEdit.getWindowToken(), 0);
                Log.d(TAG, "\t InputMethodManager.hideSoftInputFromWindow(): " + String.valueOf(rc));

                // Clearing focus also fires the focus listener, which drops any pending show
                // request.
                _textEdit.clearFocus();

                ViewGroup parentView = (ViewGroup)_textEdit.getParent();
                if (parentView != null)
                    parentView.removeView(_textEdit);
                // A null field marks the session over, which the layout listener and the text
                // watcher both check.
                _textEdit = null;

                _activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
                         );
    }

    /**
     * Replaces the text and puts the cursor at its end; it needs an active session when the
     * runnable runs, and setText also fires the text watcher, so native code gets this text back
     * through both callbacks.
     */
    public static void setKeyboardText(final String text) {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _textEdit.setText(text);
                _textEdit.setSelection(text.length());
            }
        }
                                );
    }

    /**
     * Implemented in native code; the end callback can come from done, next, back or the keyboard
     * closing.
     */
    public static native void onScreenKeyboardTextEnd();
    public static native void onScreenKeyboardTextChanged0(String text);
    public static native void onScreenKeyboardTextChanged1(String text);

    /**
     * Set once the keyboard is seen shown during a session and cleared once it is seen hidden.
     */
    private static boolean bScrollBoardShow = false;
    private static String TAG = "java.AppDialog";
    static private AppGlue _appGlue;
    static private Activity _activity;
    static private Context _context;
    static private EditText _textEdit;
}
