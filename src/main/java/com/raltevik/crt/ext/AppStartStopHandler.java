/*
 * Two callbacks for an implementer told of a start and a stop.
 */
package com.raltevik.crt.ext;

public interface AppStartStopHandler {
    void onStart();
    void onStop();
}
