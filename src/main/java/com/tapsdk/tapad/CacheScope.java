/*
 * Storage scope tag passed to TapCacheManager.putString; PERSISTENT is its one value.
 */
package com.tapsdk.tapad;

public enum CacheScope {
    PERSISTENT
}
