/*
 * Closes the dialog on a button click, logs the cancel request under the tag from AppRunnerCommon,
 * then runs the cancel action given at construction; the runner it keeps is not read in onClick.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;
import android.util.Log;

class CancelClickListener implements DialogInterface.OnClickListener {
    CancelClickListener(AppRunner _runner, Runnable _onCancelRunnable) {
        runner          = _runner;
        onCancelRunnable  = _onCancelRunnable;
    }
    public void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
        Log.i(AppRunnerCommon.getTag(), "connection cancel required - initiate communication/download canceling");
        onCancelRunnable.run();
    }
    final AppRunner runner;
    final Runnable  onCancelRunnable;
}
