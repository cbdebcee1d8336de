/*
 * Callback pair for an object told when the app pauses and resumes.
 */
package com.raltevik.crt.ext;

public interface AppPauseResumeHandler {
    void onPause();
    void onResume();
}
