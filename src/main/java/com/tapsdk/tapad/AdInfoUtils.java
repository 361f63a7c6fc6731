/*
 * Treats an ad as an APK download ad when its app info has a download URL that is not empty.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.model.entities.AdInfo;

public final class AdInfoUtils {

    /**
     * An ad downloads an APK when its app info carries a download URL.
     */
    public static boolean isApkDownloadAd(AdInfo adInfo) {
        return adInfo.appInfo != null && adInfo.appInfo.downloadUrl != null && !adInfo.appInfo.downloadUrl.isEmpty();
    }
}
