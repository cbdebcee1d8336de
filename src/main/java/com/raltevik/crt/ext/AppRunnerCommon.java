/*
 * Decides whether the app may run at once or must first connect to a resource server, and reports
 * the outcome through the handler's onAllow or onVeto. start(Handler) resolves the server address
 * and force flag into a DroidApp. It then allows the run at once, lets a subclass confirm cached
 * resources via checkResources(), or hands over to the subclass's start() to connect. The shared
 * _alertDialog field holds the one dialog these helpers last opened: each helper closes the
 * previous dialog before building its own, and allowRun/vetoRun close it before reporting.
 * start(Handler) must run before allowRun, vetoRun or any dialog button is used, since they call
 * _handler.
 */
package com.raltevik.crt.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

public abstract class AppRunnerCommon implements AppRunner {
    private static String TAG = "java.AppRunner";
    static String getTag() { return TAG; }

    protected static class DroidApp {
        String  address;
        boolean force;
        boolean forceMaliTextures;
    }

    protected Activity _activity;
    protected Handler  _handler;
    /**
     * Rebuilt on every start(Handler) call and null before the first one.
     */
    DroidApp           _droidApp;

    /**
     * The dialog most recently opened by the helpers below, or null; always dismissed and cleared
     * through closeAlertDialog.
     */
    protected AlertDialog _alertDialog;

    public AppRunnerCommon(Activity activity) {
        _activity = activity;
    }

    @Override
    public void start(Handler handler) {
        _handler = handler;
        // Always passes false, so force can only come from the force_droidapp debug property.
        _initDroidApp(false);
        if (_droidApp.address != null) {
            // Unless forced, cached resources that are current let the app run without connecting;
            // the early return keeps the subclass start() from running.
            if (!_droidApp.force) {
                if (!checkResources()) {
                    Log.i(TAG, "resources are incorrect - continue connecting");
                } else {
                    Log.i(TAG, "resources are correct - allow running");
                    _handler.onAllow();
                    return;
                }
            } else {
                Log.i(TAG, "force_droidapp: skip resources checking - continue connecting");
            }
            // Reached when resources are stale or the check is forced; the subclass decides
            // whether and how to connect.
            start();
        } else {
            allowRun("droidapp is not specified");
        }
    }

    /**
     * Closes any open dialog first so it does not stay on screen after the decision is reported.
     */
    protected void allowRun(String msg) {
        Log.i(TAG, String.format("allow run: %s", msg));
        closeAlertDialog();
        _handler.onAllow();
    }

    protected void vetoRun(String msg) {
        Log.w(TAG, String.format("veto run: %s", msg));
        closeAlertDialog();
        _handler.onVeto();
    }

    /**
     * Does nothing when no dialog is open; clearing the field keeps a later call from dismissing
     * the same dialog twice.
     */
    protected void closeAlertDialog() {
        if (_alertDialog != null) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

    /**
     * Yes dismisses and runs onOkRunnable, No vetoes. Because the dialog is not cancelable, Back
     * and outside taps cannot close it, so one of the two buttons must decide.
     */
    protected void showAskInetDialog(final Runnable onOkRunnable) {
        closeAlertDialog();
        _alertDialog = AppDialog.createAlertDialogBuilder()
                .setTitle(R.string.runner_ask_inet_head)
                .setMessage(R.string.runner_ask_inet_msg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.dismiss();
                                onOkRunnable.run();
                            }
                        })
                .setCancelable(false)
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                Log.i(TAG, "connecting disallowed");
                                dlg.dismiss();
                                _handler.onVeto();
                            }
                        })
                .create();
        _alertDialog.show();
    }

    /**
     * Same flow as showAskInetDialog, but the texts are looked up by name and there is no No
     * button. The dialog stays cancelable, so cancelling it, for example with Back, reaches the
     * cancel listener, which vetoes the run.
     */
    protected void showCustomAskInetDialog(final Runnable onOkRunnable) {
        closeAlertDialog();
        _alertDialog = AppDialog.createAlertDialogBuilder()
                .setTitle(AppDialog.getPrintableResourceString("custom_ask_inet_head"))
                .setMessage(AppDialog.getPrintableResourceString("custom_ask_inet_msg"))
                .setPositiveButton(AppDialog.getPrintableResourceString("custom_ask_inet_button"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.dismiss();
                                onOkRunnable.run();
                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                Log.i(TAG, "connecting disallowed");
                                dlg.dismiss();
                                _handler.onVeto();
                            }
                        })
                        .create();
        _alertDialog.show();
    }

    /**
     * Offered after a failed connection attempt. Yes hands control back to the given runnable,
     * which CreatAppRunner makes the same one that started the attempt, so it retries. No vetoes.
     */
    protected void showFailedInetDialog(final Runnable onOkRunnable) {
        closeAlertDialog();
        _alertDialog = AppDialog.createAlertDialogBuilder()
                .setCancelable(false)
                .setTitle(R.string.runner_fail_head)
                .setMessage(R.string.runner_fail_msg)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.dismiss();
                                onOkRunnable.run();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int id) {
                                dlg.dismiss();
                                _handler.onVeto();
                            }
                        })
                .create();
        _alertDialog.show();
    }

    /**
     * For key listeners: only the first ACTION_DOWN of Back (repeat count 0) opens the
     * confirmation, and returning true consumes that event. Any other key returns false, so the
     * caller handles it normally. Yes runs onCancelRunnable; No only closes the confirmation and
     * leaves the underlying work going.
     */
    protected boolean handleBackKeyAsCancelDialog(
            final int keyCode, KeyEvent keyEvent, final Runnable onCancelRunnable) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getRepeatCount() == 0)
        {
            // Replaces whatever dialog is open, so a second Back press does not stack another
            // confirmation.
            closeAlertDialog();
            _alertDialog = AppDialog.createAlertDialogBuilder()
                    .setCancelable(false)
                    .setTitle(R.string.runner_cancel_head)
                    .setMessage(R.string.runner_cancel_msg)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int id) {
                                    dlg.dismiss();
                                    Log.i(TAG, "connection cancel required - initiate communication/download canceling");
                                    onCancelRunnable.run();
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
            _alertDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Subclass hooks. checkResources reports whether cached resources are usable without
     * connecting; start() is called only when a connection may be needed.
     */
    protected abstract boolean checkResources();
    protected abstract void start();

    /**
     * Address precedence: in both modes a non-empty droidapp debug property wins. Without it,
     * release builds use the droidapp resource string, and debuggable builds use it only when
     * force is on. Empty strings count as unset.
     */
    private void _initDroidApp(boolean force_droidapp) {
        _droidApp = new DroidApp();
        _droidApp.force = force_droidapp;
        if (!_droidApp.force) {
            // parseBoolean returns false for null or for anything other than a case-insensitive
            // "true", so a missing property leaves force off.
            _droidApp.force = Boolean.parseBoolean(
                    PlatformDetector.debugProperties.getProperty("force_droidapp"));
            if (_droidApp.force) {
                Log.i(TAG, "force_droidapp enabled by config");
            }
        } else {
            Log.i(TAG, "force_droidapp enabled explicitly");
        }

        String droidappResources = AppDialog.getResourceString("droidapp");
        Log.i(TAG, String.format("resources droidapp: %s", droidappResources));
        if (droidappResources != null && droidappResources.isEmpty()) {
            droidappResources = null;
        }
        String droidappConfig = PlatformDetector.debugProperties.getProperty("droidapp");
        Log.i(TAG, String.format("config's  droidapp: %s", droidappConfig));
        if (droidappConfig != null && droidappConfig.isEmpty()) {
            droidappConfig = null;
        }
        if (PlatformDetector.isDebuggable) {
            // use config's droidapp in debuggable mode
            if (droidappConfig != null) {
                Log.i(TAG, "debuggable mode: using config's droidapp");
                _droidApp.address = droidappConfig;
            }
            // use resource droidapp in debuggable mode when force_droidapp enabled explicitly
            else if (!_droidApp.force) {
                Log.i(TAG, "debuggable mode: skip droidapp connecting");
            } else if (droidappResources != null) {
                Log.i(TAG, "debuggable mode: using resource droidapp (force_droidapp enabled explicitly)");
                _droidApp.address = droidappResources;
            }
        } else {
            // use config's droidapp in release mode
            if (droidappConfig != null) {
                Log.w(TAG, "!!!! release mode: using config's droidapp !!!!");
                _droidApp.address = droidappConfig;
            }
            // use resource droidapp in release mode
            else if (droidappResources != null) {
                Log.i(TAG, "release mode: using resource droidapp");
                _droidApp.address = droidappResources;
            }
            // no config or resource droidapp in release mode
            else {
                Log.i(TAG, "release mode: skip droidapp connecting");
            }
        }

        // strip "^http://" from droidapp
        if (_droidApp.address != null && _droidApp.address.startsWith("http://")) {
            _droidApp.address = _droidApp.address.substring(7);
        }

        // A present debug property overrides the resource. Only the exact, case-sensitive string
        // "true" enables mali textures, unlike the parse used for force.
        String droidAppForceMaliString = PlatformDetector.debugProperties.getProperty("droidappForceMali");
        if (droidAppForceMaliString == null) {
            droidAppForceMaliString = AppDialog.getResourceString("droidappForceMali");
        }
        if (droidAppForceMaliString != null && droidAppForceMaliString.equals("true")) {
            _droidApp.forceMaliTextures = true;
        }
    }
}
