/*
 * start reports its outcome through Handler as onVeto or onAllow; DroidApp only holds plain
 * fields.
 */
package com.raltevik.crt.ext;

public interface AppRunner {
    void start(Handler handler);

    static class DroidApp {
        String    address;
        boolean   force;
        boolean   forceMaliTextures;
    }

    interface Handler {
        void onVeto();
        void onAllow();
    }
};
