/*
 * Builder for user click events; all its keys come from EventParamsBuilder.
 */
package com.tapsdk.tapad;

public final class UserClickEventBuilder extends EventParamsBuilder<UserClickEventBuilder> {
}
