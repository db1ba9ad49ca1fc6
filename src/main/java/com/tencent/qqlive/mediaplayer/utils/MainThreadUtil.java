package com.tencent.qqlive.mediaplayer.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main thread's looper, and the executor that runs the kit's network work off it.
 */
public class MainThreadUtil {

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Looper getLooper() {
        return Looper.getMainLooper();
    }

    public static void post(Runnable r) {
        new Handler(getLooper()).post(r);
    }

    /**
     * Runs r now when called on the main thread, else posts it there.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == getLooper()) {
            r.run();
        } else {
            post(r);
        }
    }
}
