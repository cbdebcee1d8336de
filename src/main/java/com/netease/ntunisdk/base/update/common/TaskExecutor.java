package com.netease.ntunisdk.base.update.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the update tasks one after another on a background thread.
 */
public class TaskExecutor {
    /**
     * One thread, so tasks never overlap and run in the order they were submitted.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        sExecutor.execute(task);
    }
}
