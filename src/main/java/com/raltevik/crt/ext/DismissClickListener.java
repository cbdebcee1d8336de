/*
 * Closes the dialog on a button click and does nothing more; the stored runner is not read.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(AppRunner _runner) {
        runner = _runner;
    }
    public void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
    }
    final AppRunner runner;
}
