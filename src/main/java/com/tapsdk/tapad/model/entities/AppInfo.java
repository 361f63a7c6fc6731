/*
 * Package name and download URL of the app that an ad promotes.
 */
package com.tapsdk.tapad.model.entities;

public final class AppInfo {
    public String packageName;
    public String downloadUrl;
}
