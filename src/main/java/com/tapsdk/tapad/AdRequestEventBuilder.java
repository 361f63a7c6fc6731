/*
 * Builder for ad request events; all its keys come from EventParamsBuilder.
 */
package com.tapsdk.tapad;

public final class AdRequestEventBuilder extends EventParamsBuilder<AdRequestEventBuilder> {
}
