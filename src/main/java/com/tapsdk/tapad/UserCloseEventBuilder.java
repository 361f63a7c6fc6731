/*
 * Builder for user close events; all its keys come from EventParamsBuilder.
 */
package com.tapsdk.tapad;

public final class UserCloseEventBuilder extends EventParamsBuilder<UserCloseEventBuilder> {
}
