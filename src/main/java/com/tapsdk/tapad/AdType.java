/*
 * Lists the ad formats; event builders record a format by its name().
 */
package com.tapsdk.tapad;

/**
 * 广告类型
 */
public enum AdType {
    SPLASH,
    BANNER,
    INTERSTITIAL,
    REWARD_VIDEO,
    FEED
}
