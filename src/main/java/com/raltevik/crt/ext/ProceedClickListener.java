/*
 * Closes the dialog on a button click before running the action passed in, so that action runs
 * with the dialog already gone.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;

class ProceedClickListener implements DialogInterface.OnClickListener {

    ProceedClickListener(AppRunner _runner, Runnable _onOkRunnable) {
        runner = _runner;
        onOkRunnable = _onOkRunnable;
    }

    public void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();

        onOkRunnable.run();
    }

    final AppRunner runner;
    final Runnable onOkRunnable;
}
