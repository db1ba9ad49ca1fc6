package com.tencent.qqlive.mediaplayer.config;

/**
 * The vkey server's primary and backup addresses, set by the app before fetching.
 */
public class VkeyUrls {
    public static String VKEY_URL;
    public static String VKEY_URL_BACKUP;
}
