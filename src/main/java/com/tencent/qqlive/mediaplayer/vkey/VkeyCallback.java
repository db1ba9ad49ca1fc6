package com.tencent.qqlive.mediaplayer.vkey;

/**
 * Hears how a fetch ended, on the main thread. subCode tells where a failure arose: 10001 the
 * servers did not answer, 10006 the server answered an error, 30004 the request was invalid,
 * 40000 the answer could not be read.
 */
public interface VkeyCallback {
    /** A canceled callback hears nothing more, and the fetch stops. */
    boolean isCanceled();

    void onSuccess(int requestId, VkeyResult result);

    void onFailure(int requestId, int subCode, VkeyResult result);
}
