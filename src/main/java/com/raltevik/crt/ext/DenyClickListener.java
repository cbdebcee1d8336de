/*
 * On a button click, logs, closes the dialog and calls onVeto on the runner's _handler; a runner
 * that is not an AppRunnerCommon makes the cast throw.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;
import android.util.Log;

class DenyClickListener implements DialogInterface.OnClickListener {
    DenyClickListener(AppRunner _runner) {
        runner = _runner;
    }
    public void onClick(DialogInterface dlg, int id) {
        Log.i(AppRunnerCommon.getTag(), "connecting disallowed");
        dlg.dismiss();
        ((AppRunnerCommon) runner)._handler.onVeto();
    }
    final AppRunner runner;
}
