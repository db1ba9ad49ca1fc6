package com.tencent.qqlive.mediaplayer.vkey;

import android.text.TextUtils;

/**
 * Starts vkey fetches for the kit's callers.
 */
public class VkeyService {

    /**
     * Fetches the keys of result's clips; callback hears the outcome on the main thread. An
     * invalid request is answered with -10007 / 30004 and sends nothing.
     */
    public static void fetch(int requestId, VideoSource source, VkeyCallback callback,
            VkeyResult result) {
        VkeyFetcher fetcher = new VkeyFetcher(requestId, source, callback, result);
        if (source != null && callback != null && !TextUtils.isEmpty(source.getVid())) {
            fetcher.fetch();
        }
    }
}
