/*
 * Adapts the byte-level ResponseHandler callbacks to text ones: subclasses implement onSuccess and
 * onFailure and get the body decoded in the charset named at construction.
 */
package com.tencent.qqlive.mediaplayer.http;

import java.nio.charset.Charset;

import org.apache.http.Header;

/**
 * Hands the response body on as text in the given charset.
 */
public abstract class TextResponseHandler implements ResponseHandler {
    private final Charset charset;

    public TextResponseHandler(String charset) {
        // Throws for an unknown name at construction rather than at the first response.
        this.charset = Charset.forName(charset);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString,
            Throwable throwable);

    @Override
    public void sendSuccess(int statusCode, Header[] headers, byte[] body) {
        // A null body stays null rather than becoming an empty string.
        onSuccess(statusCode, headers, body == null ? null : new String(body, charset));
    }

    @Override
    public void sendFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        onFailure(statusCode, headers, body == null ? null : new String(body, charset), error);
    }
}
