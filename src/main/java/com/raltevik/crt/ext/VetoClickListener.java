/*
 * Closes the dialog, then calls onVeto on the runner's _handler; the runner must be an
 * AppRunnerCommon.
 */
package com.raltevik.crt.ext;

import android.content.DialogInterface;

class VetoClickListener implements DialogInterface.OnClickListener {
    VetoClickListener(AppRunner _runner) {
        runner    = _runner;
    }
    public void onClick(DialogInterface dlg, int id) {
        dlg.dismiss();
        ((AppRunnerCommon) runner)._handler.onVeto();
    }
    final AppRunner runner;
}
