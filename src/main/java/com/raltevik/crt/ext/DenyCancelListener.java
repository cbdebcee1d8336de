/*
 * On dialog cancel, logs, closes the dialog and calls onVeto on the runner's _handler; the runner
 * must be an AppRunnerCommon or the cast throws.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;
import android.util.Log;

class DenyCancelListener implements DialogInterface.OnCancelListener {
    DenyCancelListener(AppRunner _runner) {
        runner = _runner;
    }
    public void onCancel(DialogInterface dlg) {
        Log.i(AppRunnerCommon.getTag(), "connecting disallowed");
        dlg.dismiss();
        ((AppRunnerCommon) runner)._handler.onVeto();
    }
    final AppRunner runner;
}
