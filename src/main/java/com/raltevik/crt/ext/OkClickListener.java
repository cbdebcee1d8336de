/*
 * Closes the dialog on a button click, then runs the action passed in; the stored runner is not
 * read here.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    OkClickListener(AppRunner _runner, Runnable _onOkRunnable) {
        runner = _runner;
        onOkRunnable  = _onOkRunnable;
    }
    public void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
        onOkRunnable.run();
    }
    final AppRunner runner;
    final Runnable  onOkRunnable;
}
