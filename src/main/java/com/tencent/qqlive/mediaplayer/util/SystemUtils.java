package com.tencent.qqlive.mediaplayer.util;

public class SystemUtils {

    /**
     * The number in text, or defaultValue when text is not one.
     */
    public static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
