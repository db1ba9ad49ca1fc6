package com.tencent.qqlive.mediaplayer.http;

import org.apache.http.Header;

/**
 * Receives the outcome of one request: the answer of a 2xx status, or the failure with whatever
 * status and body came back (0 and null when none).
 */
public interface ResponseHandler {
    void sendSuccess(int statusCode, Header[] headers, byte[] body);

    void sendFailure(int statusCode, Header[] headers, byte[] body, Throwable error);
}
