package com.tencent.qqlive.mediaplayer.util;

import android.content.Context;

/**
 * The host app's package information.
 */
public class AppInfoUtils {

    /**
     * The app's versionName, or "" when it has none or cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
