/*
 * Device fields supplied by the app: a standard set, and a fuller set that a few events use
 * instead.
 */
package com.tapsdk.tapad;

import java.util.Map;

/**
 * 设备信息来源，由接入的应用实现并赋给 ObservabilityManager.deviceInfoProvider。
 */
public interface DeviceInfoProvider {
    Map<String, Object> getStandardDeviceInfo();

    Map<String, Object> getFullDeviceInfo();
}
