package com.tencent.qqlive.mediaplayer.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The application the kit runs in: its context, set at the kit's init, and a per-install id.
 */
public class TencentVideo {
    private static final String PREFS = "tencent_video";
    private static final String KEY_GUID = "sta_guid";

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    /**
     * Made once per install and kept in the app's preferences.
     */
    public static synchronized String getStaGuid() {
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(KEY_GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_GUID, guid).apply();
        }
        return guid;
    }
}
