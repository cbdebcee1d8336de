/*
 * Runnable whose only effect is calling AppGlue's static native onResume1.
 */
package com.raltevik.crt.ext;

class ResumeRunnable implements Runnable {
    @Override
    public void run() {
        AppGlue.onResume1();
    }
}
