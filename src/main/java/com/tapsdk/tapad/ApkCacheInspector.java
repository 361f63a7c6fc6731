/*
 * Reports whether an ad's APK has already been downloaded, meaning a regular, non-empty file named
 * after the package exists in the app's cache directory.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public final class ApkCacheInspector {

    /**
     * A finished download lies in the cache folder as "<packageName>.apk".
     */
    public static boolean hasCachedApk(Context context, AdInfo adInfo) {
        final File apk = new File(context.getCacheDir(), adInfo.appInfo.packageName + ".apk");
        // A zero-length file counts as absent, so an empty stub left in the cache gives false.
        return apk.isFile() && apk.length() > 0;
    }
}
