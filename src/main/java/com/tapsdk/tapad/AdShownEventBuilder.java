/*
 * Builder for ad shown events; all its keys come from EventParamsBuilder.
 */
package com.tapsdk.tapad;

public final class AdShownEventBuilder extends EventParamsBuilder<AdShownEventBuilder> {
}
