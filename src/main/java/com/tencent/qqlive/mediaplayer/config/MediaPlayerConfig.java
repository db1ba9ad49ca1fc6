package com.tencent.qqlive.mediaplayer.config;

import android.os.SystemClock;

/**
 * The kit's settings and the server time it keeps for the cKey.
 */
public class MediaPlayerConfig {

    public static class PlayerConfig {
        /** resetView removes the replaced view at once instead of at the next chooseDisplayView. */
        public static boolean reset_del_view = false;
        /** Clips whose keys one vkey request asks for. */
        public static int java_cgi_fenpian_size = 10;
        /** cKey version: 65 sends encryptVer 4.1; above 81 the cKey also carries rand. */
        public static int encrypt_ver = 65;
        /** A query parameter added to every clip URL. */
        public static String telcom_free_code = "";
    }

    /**
     * The server's time in seconds, as last learned, and the elapsedRealtime at which it was
     * learned. Until the server tells, the device's own clock stands in for it.
     */
    public static class ServerTimeState {
        public static String rand = "";
        public static long serverTime = System.currentTimeMillis() / 1000;
        public static long elapsedTimeBase = SystemClock.elapsedRealtime();
    }
}
