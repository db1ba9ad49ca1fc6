package com.tencent.qqlive.mediaplayer.utils;

import android.util.Log;

/**
 * The kit's log. Levels: 10 error, 20 warning, 40 info; any other level logs as debug.
 */
public class Logger {

    public static void log(String file, int line, int level, String tag, String msg) {
        String text = "[" + file + ":" + line + "] " + msg;
        switch (level) {
        case 10:
            Log.e(tag, text);
            break;
        case 20:
            Log.w(tag, text);
            break;
        case 40:
            Log.i(tag, text);
            break;
        default:
            Log.d(tag, text);
            break;
        }
    }

    public static void logException(String tag, Throwable e) {
        // The throwable's text becomes the message, and the throwable itself is passed so Log
        // prints its stack trace.
        Log.e(tag, String.valueOf(e), e);
    }
}
