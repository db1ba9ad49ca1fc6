/*
 * Maps a failure to one of five codes by testing its type in a fixed order: the first matching
 * test wins, and anything else, null included, gives ERROR_UNKNOWN.
 */
package com.tencent.qqlive.mediaplayer.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * Turns a failure into the kit's error code.
 */
public class ErrorUtils {
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_TIMEOUT = 1001;
    public static final int ERROR_NO_CONNECTION = 1002;
    public static final int ERROR_IO = 1003;
    public static final int ERROR_PARSE = 1004;

    public static int getErrorCode(Throwable error) {
        if (error instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        // These checks must come before the IOException one, since SocketTimeoutException,
        // ConnectException and UnknownHostException are all IOExceptions and would otherwise give
        // ERROR_IO.
        if (error instanceof ConnectException || error instanceof UnknownHostException) {
            return ERROR_NO_CONNECTION;
        }
        if (error instanceof IOException) {
            return ERROR_IO;
        }
        if (error instanceof JSONException) {
            return ERROR_PARSE;
        }
        return ERROR_UNKNOWN;
    }
}
