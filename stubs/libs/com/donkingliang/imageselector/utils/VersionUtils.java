// Stand-in for the image selector library (com.donkingliang.imageselector), written from the app's call sites.
package com.donkingliang.imageselector.utils;

import android.os.Build;

public class VersionUtils {
    public static boolean isAndroidQ() {
        return Build.VERSION.SDK_INT >= 29;
    }
}
