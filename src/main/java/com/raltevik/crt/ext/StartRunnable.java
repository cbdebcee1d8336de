/*
 * Runnable whose only effect is calling AppGlue's static native onStart1.
 */
package com.raltevik.crt.ext;

class StartRunnable implements Runnable {
    @Override
    public void run() {
        AppGlue.onStart1();
    }
}
