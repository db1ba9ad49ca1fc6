package com.tencent.qqlive.mediaplayer.api;

/**
 * Player settings the app chooses. Player type 1, or pixel format -1, leaves a surface's format
 * as it is.
 */
public class TVK_PlayerConfig {
    private static int sPlayerType = 0;
    private static int sPixelFormatType = -1;

    public static int getPlayerType() {
        return sPlayerType;
    }

    public static void setPlayerType(int type) {
        sPlayerType = type;
    }

    public static int getPixelFormatType() {
        return sPixelFormatType;
    }

    public static void setPixelFormatType(int type) {
        sPixelFormatType = type;
    }
}
