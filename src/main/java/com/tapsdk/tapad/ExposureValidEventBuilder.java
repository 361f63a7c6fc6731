/*
 * Builder for exposure-valid events; all its keys come from EventParamsBuilder.
 */
package com.tapsdk.tapad;

public final class ExposureValidEventBuilder extends EventParamsBuilder<ExposureValidEventBuilder> {
}
