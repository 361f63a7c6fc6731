/*
 * Callback that receives each delivered event name with its parameter map.
 */
package com.tapsdk.tapad;

import java.util.Map;

/**
 * 第三方上报工具，由接入的应用实现并添加到 ObservabilityManager.analyticsProviders。
 */
public interface AnalyticsProvider {
    void onEvent(String eventName, Map<String, Object> params);
}
