package com.tencent.qqlive.mediaplayer.logic;

/**
 * Who plays: the platform number, the source it is distributed from and the app's version, as the
 * vkey server and clip URLs are told. surfaceTypeFixed keeps the views' surface type as created.
 */
public class PlayerIdentity {
    public static boolean surfaceTypeFixed = false;

    private static String sPlatform = "0";
    private static String sSdtfrom = "0";
    private static String sAppVer = "1.0";

    public static void setIdentity(String platform, String sdtfrom, String appVer) {
        sPlatform = platform;
        sSdtfrom = sdtfrom;
        sAppVer = appVer;
    }

    public static String getPlatform() {
        return sPlatform;
    }

    public static String getSdtfrom() {
        return sSdtfrom;
    }

    public static String getAppVer() {
        return sAppVer;
    }
}
