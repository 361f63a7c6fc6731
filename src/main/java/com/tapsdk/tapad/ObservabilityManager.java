/*
 * Collects ad lifecycle, interaction, permission, popup and bidding events, builds a parameter map
 * for each, and funnels every map through sendToAnalyticsProviders. Each public track method
 * returns at once when enabled is false, and catches and logs its own exceptions instead of
 * throwing. The dispatcher calls enrichEvent to add device fields and a session id, normalises
 * timestamp, and then either hands the map to every registered AnalyticsProvider or queues a copy
 * in pendingEvents while analyticsReady is false or no provider is registered. adTimers, keyed by
 * request id, links calls on one ad: the request starts the clock, the show stamps the last event
 * time, and the click measures from that stamp. A session id rolls over after 30 idle minutes, and
 * TapCacheManager must be initialized before a new one is opened, or that event is logged and
 * dropped.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 可观测性管理器
 * 统一管理SDK事件的采集和上报
 */
public final class ObservabilityManager {
    
    
    /**
     * The field is volatile, so the double-checked locking in getInstance publishes a fully
     * constructed object to other threads.
     */
    public static volatile ObservabilityManager instance;
    
    // 全局开关
    public boolean enabled = true;
    public boolean debugMode = false;
    
    // 会话级别的广告计时数据（内存缓存）
    public final ConcurrentHashMap<String, AdTimer> adTimers = new ConcurrentHashMap<>();
    /**
     * Optional source of device fields for enrichEvent; while it is null, events carry no device
     * info but still get a session id.
     */
    public DeviceInfoProvider deviceInfoProvider;
    
    /**
     * Used for the persistent previous_session_id write and for the cached-APK check; when it is
     * null, both are skipped and APK download ads report has_cached_apk as false.
     */
    public Context context;
    
    // 事件缓冲队列
    public final ConcurrentLinkedQueue<QueuedEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    
    /**
     * When this is false, or analyticsProviders is empty, sendToAnalyticsProviders queues events
     * instead of delivering them.
     */
    public volatile boolean analyticsReady = false; // 第三方上报工具初始化状态
    /**
     * For each event, every provider in this list receives the same params map instance, in list
     * order.
     */
    public final ArrayList<AnalyticsProvider> analyticsProviders = new ArrayList<>();

    // 缓存管理
    public final TapCacheManager cacheManager = TapCacheManager.getInstance();

    // 会话管理
    public volatile String sessionId;
    /**
     * enrichEvent resets this on every event that gets a session id, so it holds the time of the
     * last such event and drives the 30-minute idle rollover.
     */
    public long sessionStartTime = 0;
    
    /**
     * 获取单例实例
     */
    public static ObservabilityManager getInstance() {
        // The unsynchronized check keeps later calls lock-free; the second check inside the lock
        // stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (ObservabilityManager.class) {
                if (instance == null) {
                    instance = new ObservabilityManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 广告计时器内部类 - 用于记录会话级别的计时数据
     */
    public static final class AdTimer {
        /**
         * Set once at construction, so it marks when the timer for a request id was created;
         * trackAdShown subtracts it to get time_to_show.
         */
        public final long startTime;           // 广告请求开始时间
        /**
         * Stays 0 until an ad shown call stamps it; trackStandardUserClick treats 0 as unknown and
         * reports a time_to_click of 0.
         */
        public long lastEventTime;             // 最后事件时间
        
        public AdTimer() {
            this.startTime = System.currentTimeMillis();
        }
    }
    
    /**
     * 队列化事件内部类
     */
    public static final class QueuedEvent {
        public final String eventName;
        public final Map<String, Object> params;
        /**
         * The moment the event was queued, kept apart from the normalised timestamp inside params.
         */
        public final long timestamp;


        /**
         * Stores the given map without copying it; the only construction in this class passes a
         * fresh copy, so later changes to the live params map do not reach the queued event.
         */
        public QueuedEvent(String eventName, HashMap<String, Object> params, long timestamp) {
            this.eventName = eventName;
            this.params = params;
            this.timestamp = timestamp;
        }
    }

    /**
     * Starts timing for requestId and reports an ad request with ad_count fixed at 1; a null or
     * empty requestId skips the timer but the event is still sent.
     */
    public final void trackStandardAdRequest(String requestId, long spaceId, AdType adType, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 记录广告计时器（会话级别）
            if (requestId != null && !requestId.isEmpty()) {
                // put replaces any existing timer, so repeating a request id restarts its clock
                // and discards its last event time.
                adTimers.put(requestId, new AdTimer());
            }
            
            // 构建标准化事件上报
            AdRequestEventBuilder event = new AdRequestEventBuilder()
                .withRequestId(requestId)
                .withSpaceId(spaceId)
                .withAdType(adType);
            event.params.put("ad_count", 1);
            // customParams is stored here as a single nested value under custom_params, while the
            // other builders in this class receive it through customParams(...).
            event.params.put("custom_params", customParams);
            
            sendToAnalyticsProviders("28d85dfe", event.build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard ad_request", e);
        }
    }

    /**
     * Reports an ad shown event with a caller-measured timeToShow, and stamps the request's timer
     * so a later click can measure from this moment.
     */
    public final void trackStandardAdShown(String requestId, String trackId, AdType adType, long timeToShow, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            
            // ConcurrentHashMap.get rejects a null key, so a null requestId throws at the lookup
            // below before anything is built; the catch logs it and no event is sent.
            final long currentTime = System.currentTimeMillis();
            
            // 更新计时数据（会话级别）
            AdTimer adTimer = adTimers.get(requestId);
            // A show without an earlier request still gets a timer, created now, so a following
            // click has a reference point.
            if (adTimer == null && requestId != null && !requestId.isEmpty()) {
                adTimer = new AdTimer();
                adTimers.put(requestId, adTimer);
            }
            if (adTimer != null) {
                adTimer.lastEventTime = currentTime;
            }
            
            // 构建标准化事件上报
            Map<String, Object> event = new AdShownEventBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId)
                .withAdType(adType)
                .customParams(customParams)
                .build();
            // Added to the map that build returned, after the builder has finished.
            event.put("time_to_show", timeToShow);
            
            sendToAnalyticsProviders("43218a30", event);
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard ad_shown", e);
        }
    }

    /**
     * Takes the request id, space id and track id from adInfo and computes time_to_show from the
     * timer itself; it sends under the same event name as trackStandardAdShown. A null adInfo
     * returns without sending.
     */
    public final void trackAdShown(AdType adType, AdInfo adInfo, HashMap<String, Object> customParams) {
        if (!enabled || adInfo == null) {
            return;
        }
        
        try {
            // Without trackBackData the request id is the empty string, which never gets a timer,
            // so time_to_show ends up 0.
            final String requestId = (adInfo.trackBackData != null) ? adInfo.trackBackData.requestId : "";
            // The tracking space id is used only when positive: trackBackData.spaceId 0 with
            // adInfo.spaceId 42 gives 42.
            final long spaceId = (adInfo.trackBackData != null && adInfo.trackBackData.spaceId > 0)
                    ? adInfo.trackBackData.spaceId
                    : adInfo.spaceId;
            final long currentTime = System.currentTimeMillis();

            // A null requestId coming from trackBackData makes this lookup throw, and the catch
            // logs it with nothing sent.
            AdTimer adTimer = adTimers.get(requestId);
            if (adTimer == null && requestId != null && !requestId.isEmpty()) {
                adTimer = new AdTimer();
                adTimers.put(requestId, adTimer);
            }

            // Request at 1000 ms and show at 3500 ms gives 2500; a timer created just above gives
            // 0.
            final long timeToShow = adTimer != null ? currentTime - adTimer.startTime : 0;
            if (adTimer != null) {
                adTimer.lastEventTime = currentTime;
            }

            final AdShownEventBuilder eventBuilder = new AdShownEventBuilder()
                .withRequestId(requestId)
                .withTrackId(adInfo.trackId)
                .withAdType(adType)
                .withSpaceId(spaceId);
            eventBuilder.params.put("time_to_show", timeToShow);
            eventBuilder.params.put("bid_price", adInfo.bidPrice);

            // mina_id is included only when positive.
            if (adInfo.minaId > 0) {
                eventBuilder.params.put("mina_id", adInfo.minaId);
            }

            // customParams must be non-null here, because a null map throws and the catch drops
            // the event; only a String render_type is copied into the event's own fields.
            final Object renderTypeParam = customParams.get("render_type");
            if (renderTypeParam instanceof String) {
                eventBuilder.params.put("render_type", renderTypeParam);
            }

            eventBuilder.customParams(customParams);

            // The result has three states: null leaves has_cached_apk out of the event entirely,
            // while true or false is recorded.
            final Boolean hasCachedApk = hasCachedApk(adInfo);
            if (hasCachedApk != null) {
                eventBuilder.params.put("has_cached_apk", hasCachedApk);
            }

            sendToAnalyticsProviders("43218a30", eventBuilder.build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard ad_shown", e);
        }
    }

    /**
     * Reports a click, with time_to_click measured from the last ad shown stamp of the same
     * request; the timer lookup below throws for a null requestId.
     */
    public final void trackStandardUserClick(String requestId, String trackId, AdType adType, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 获取时间统计信息（会话级别）
            AdTimer adTimer = adTimers.get(requestId);
            
            // Shown stamped at 10,000 ms and click at 12,500 ms gives 2500; with no timer, or no
            // shown stamp yet, the value stays 0.
            long timeToClick = 0;
            if (adTimer != null && adTimer.lastEventTime > 0) {
                timeToClick = System.currentTimeMillis() - adTimer.lastEventTime;
            }
            
            // 创建包含时间统计的自定义参数
            Map<String, Object> enrichedParams = new HashMap<>(customParams);
            // Working on a copy leaves the caller's map unchanged; a null customParams makes the
            // copy throw, and the catch drops the event.
            final Object existingTimeToClick = enrichedParams.get("time_to_click");
            // A caller value survives only if it is a Number no larger than 3,600,000 ms: 5000 is
            // kept, while 4,000,000 or the String "5000" is replaced by the computed value, which
            // itself has no cap.
            if (!(existingTimeToClick instanceof Number) || ((Number) existingTimeToClick).longValue() > 3600000L) {
                // 仅当客户端未提供数值型time_to_click，或其超过1小时时，才自动填充
                enrichedParams.put("time_to_click", timeToClick);
            }
            
            // 构建标准化事件上报
            Map<String, Object> event = new UserClickEventBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId)
                .withAdType(adType)
                .customParams(enrichedParams)
                .build();
            
            sendToAnalyticsProviders("b0b1c4bd", event);
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard user_click", e);
        }
    }

    /**
     * closeType and closeReason are stored as given, nulls included, before customParams is passed
     * to the builder.
     */
    public final void trackStandardUserClose(String requestId, String trackId, AdType adType, String closeType, String closeReason, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 构建标准化事件上报
            EventParamsBuilder event = new UserCloseEventBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId)
                .withAdType(adType);
            event.params.put("close_type", closeType);
            event.params.put("close_reason", closeReason);
            
            sendToAnalyticsProviders("58cd087a", event.customParams(customParams).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard user_close", e);
        }
    }

    /**
     * The visibility percentage and duration are stored as passed in, with no range check here.
     */
    public final void trackStandardExposureValid(String requestId, String trackId, int visibilityPercentage, long visibilityDuration, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 构建标准化事件上报
            EventParamsBuilder event = new ExposureValidEventBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("visibility_percent", visibilityPercentage);
            event.params.put("visibility_duration", visibilityDuration);
            
            sendToAnalyticsProviders("7a35dbeb", event.customParams(customParams).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard exposure_valid", e);
        }
    }

    /**
     * Builds the map by hand instead of with the builder's id helpers; spaceId is stored even when
     * 0, and actualValue and requiredValue may be null.
     */
    public final void trackStandardExposureInvalid(String requestId, String trackId, long spaceId, String reason, Object actualValue, Integer requiredValue, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 构建标准化事件上报
            EventParamsBuilder event = new EventParamsBuilder();
            event.params.put("request_id", requestId);
            event.params.put("track_id", trackId);
            event.params.put("space_id", spaceId);
            event.params.put("reason", reason);
            event.params.put("actual_value", actualValue);
            event.params.put("required_value", requiredValue);
            
            sendToAnalyticsProviders("d947985c", event.customParams(customParams).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard exposure_invalid", e);
        }
    }

    /**
     * Sends only the two ids plus whatever customParams adds.
     */
    public final void trackStandardExposureOrigin(String requestId, String trackId, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 构建标准化事件上报
            EventParamsBuilder event = new EventParamsBuilder();
            event.params.put("request_id", requestId);
            event.params.put("track_id", trackId);
            
            sendToAnalyticsProviders("4d235817", event.customParams(customParams).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard exposure_origin", e);
        }
    }

    /**
     * Entry point for events whose names the caller chooses. This call and the dispatcher both
     * change a non-null params map in place, so an unmodifiable map makes put throw, and the event
     * is only logged.
     */
    public final void trackEvent(String eventName, Map<String, Object> params) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> eventParams = params;
            if (eventParams == null) {
                eventParams = new HashMap<>();
            }
            
            // 添加时间戳
            if (!eventParams.containsKey("timestamp")) {
                // Records the moment trackEvent was called; without it, the dispatcher would fall
                // back to a device-info timestamp or the time of dispatch.
                eventParams.put("timestamp", System.currentTimeMillis());
            }
            
            sendToAnalyticsProviders(eventName, eventParams);
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking standard event: " + eventName, e);
        }
    }

    /**
     * The event gets a copy of the local map, so enrichment writes into the copy.
     */
    public final void trackAppLaunch(String requestId, String trackId, String packageName) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("package_name", packageName);
            
            sendToAnalyticsProviders("0d212124", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking app_launch", e);
        }
    }

    public final void trackAppFirstLaunch(String requestId, String trackId, String packageName) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("package_name", packageName);
            // The key is present with a null value, and enrichEvent fills only keys that
            // containsKey reports missing, so device info never fills time_since_install.
            params.put("time_since_install", null);
            
            sendToAnalyticsProviders("ef172820", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking app_first_launch", e);
        }
    }

    /**
     * The click, success and failure deeplink events carry the same fields; only the failure event
     * adds error_reason.
     */
    public final void trackDeeplinkClick(String requestId, String trackId, String deeplinkUrl) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("deeplink_url", deeplinkUrl);
            
            sendToAnalyticsProviders("4534d202", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking deeplink_click", e);
        }
    }

    public final void trackDeeplinkSuccess(String requestId, String trackId, String deeplinkUrl) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("deeplink_url", deeplinkUrl);
            
            sendToAnalyticsProviders("efc49457", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking deeplink_success", e);
        }
    }

    public final void trackDeeplinkFailed(String requestId, String trackId, String deeplinkUrl, String errorReason) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("deeplink_url", deeplinkUrl);
            params.put("error_reason", errorReason);
            
            sendToAnalyticsProviders("e3e9b8bb", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking deeplink_failed", e);
        }
    }

    /**
     * The open and close landing page events (trackLandingPageClose) share the ids and URL; close
     * adds viewDuration, which the caller measures, not this class.
     */
    public final void trackLandingPageOpen(String requestId, String trackId, String landingUrl) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("landing_url", landingUrl);
            
            sendToAnalyticsProviders("06df42fc", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking landing_page_open", e);
        }
    }

    public final void trackLandingPageClose(long viewDuration, String requestId, String trackId, String landingUrl) {
        if (!enabled) {
            return;
        }
        
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("landing_url", landingUrl);
            params.put("view_duration", viewDuration);
            
            sendToAnalyticsProviders("ee8f376e", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking landing_page_close", e);
        }
    }

    /**
     * elapsed_time_ms carries the targetMinDurationMs argument, and progressPercentage is stored
     * without a range check.
     */
    public final void trackInstallProgress(int progressPercentage, long targetMinDurationMs, String requestId, String trackId, String packageName) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("package_name", packageName);
            event.params.put("progress_percent", progressPercentage);
            event.params.put("elapsed_time_ms", targetMinDurationMs);
            
            sendToAnalyticsProviders("988c266e", event.build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking install_progress", e);
        }
    }

    /**
     * The package_name field carries the apkUrl argument; errorCode and errorMessage are stored as
     * given.
     */
    public final void trackInstallFailed(String requestId, String trackId, AdType adType, String apkUrl, int errorCode, String errorMessage, HashMap<String, Object> customParams) {
        if (!enabled) {
            return;
        }
        
        try {
            // 构建标准化事件上报
            EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId)
                .withAdType(adType);
            event.params.put("package_name", apkUrl);
            event.params.put("error_code", errorCode);
            event.params.put("error_message", errorMessage);
            
            sendToAnalyticsProviders("4031fd86", event.customParams(customParams).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking install_failed", e);
        }
    }

    /**
     * Request and track ids are passed as null, request_reason is present but null, and no custom
     * params are attached.
     */
    public final void trackPermissionRequest(String permissionType, String permissionName) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(null)
                .withTrackId(null);
            event.params.put("permission_type", permissionType);
            event.params.put("permission_name", permissionName);
            event.params.put("request_reason", null);
            
            sendToAnalyticsProviders("740edcbc", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking permission_request", e);
        }
    }

    /**
     * Unlike the permission request event, this one carries the request and track ids, the grant
     * result and the caller-measured duration.
     */
    public final void trackPermissionResult(String requestId, String trackId, String permissionType, String permissionName, boolean granted, long requestDuration, String userAction) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("permission_type", permissionType);
            event.params.put("permission_name", permissionName);
            event.params.put("granted", granted);
            event.params.put("request_duration", requestDuration);
            event.params.put("user_action", userAction);
            
            sendToAnalyticsProviders("0bafde34", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking permission_result", e);
        }
    }

    /**
     * permission_type is fixed to all and click_source to compliance_view; only the ids and the
     * page URL vary.
     */
    public final void trackPermissionInfoClick(String requestId, String trackId, String permissionPageUrl) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("permission_type", "all");
            event.params.put("permission_url", permissionPageUrl);
            event.params.put("click_source", "compliance_view");
            
            sendToAnalyticsProviders("d209faff", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking permission_info_click", e);
        }
    }

    /**
     * Uses the same fixed compliance_view click source as the permission info click.
     */
    public final void trackPrivacyPolicyClick(String requestId, String trackId, String privacyPolicyUrl) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("policy_url", privacyPolicyUrl);
            event.params.put("click_source", "compliance_view");
            
            sendToAnalyticsProviders("13296cb7", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking privacy_policy_click", e);
        }
    }

    /**
     * package_name carries shortLink and launch_method carries launchResult; the three wx fields
     * are stored as given.
     */
    public final void trackMiniprogramLaunchAttempt(String requestId, String trackId, String wxAppId, String wxMiniProgramId, String wxMiniProgramPath, String shortLink, String launchResult) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("wx_app_id", wxAppId);
            event.params.put("wx_mini_program_id", wxMiniProgramId);
            event.params.put("wx_mini_program_path", wxMiniProgramPath);
            event.params.put("package_name", shortLink);
            event.params.put("launch_method", launchResult);
            
            sendToAnalyticsProviders("9247c3b4", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking miniprogram_launch_attempt", e);
        }
    }

    /**
     * Carries only the ids, the error reason and the fallback action, with no custom params.
     */
    public final void trackMiniprogramLaunchFailed(String requestId, String trackId, String errorReason, String fallbackAction) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("error_reason", errorReason);
            event.params.put("fallback_action", fallbackAction);
            
            sendToAnalyticsProviders("c2d39265", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking miniprogram_launch_failed", e);
        }
    }

    /**
     * show_items holds the list object itself, not a copy; compliance_type is fixed to bottom_bar.
     */
    public final void trackComplianceInfoShow(String requestId, String trackId, ArrayList<String> showItems) {
        if (!enabled) {
            return;
        }
        
        try {
            final EventParamsBuilder event = new EventParamsBuilder()
                .withRequestId(requestId)
                .withTrackId(trackId);
            event.params.put("compliance_type", "bottom_bar");
            event.params.put("show_items", showItems);
            
            sendToAnalyticsProviders("c8184bf5", event.customParams(null).build());
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking compliance_info_show", e);
        }
    }

    /**
     * popup_source is fixed to sdk and is_system_dialog to false; the trigger and the blocking
     * flag come from the caller.
     */
    public final void trackPopupShow(String requestId, String trackId, String popupType, String popupId, String triggerEvent, boolean isBlocking) {
        if (!enabled) {
            return;
        }
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("popup_type", popupType);
            params.put("popup_id", popupId);
            params.put("popup_source", "sdk");
            params.put("trigger_event", triggerEvent);
            params.put("is_system_dialog", false);
            params.put("is_blocking", isBlocking);
            
            sendToAnalyticsProviders("15967f45", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking popup_show", e);
        }
    }

    /**
     * result is stored under decision and responseTime under time_since_show; the boxed Long may
     * be null and is stored as null.
     */
    public final void trackPopupAction(String requestId, String trackId, String popupType, String popupId, String actionType, String buttonText, String result, Long responseTime) {
        if (!enabled) {
            return;
        }
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("popup_type", popupType);
            params.put("popup_id", popupId);
            params.put("action_type", actionType);
            params.put("button_text", buttonText);
            params.put("decision", result);
            params.put("time_since_show", responseTime);
            
            sendToAnalyticsProviders("99a956ae", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking popup_action", e);
        }
    }

    /**
     * dismissType is stored as dismiss_reason and displayDuration as time_since_show, the same key
     * popup_action uses.
     */
    public final void trackPopupDismiss(String requestId, String trackId, String popupType, String popupId, String dismissType, Long displayDuration) {
        if (!enabled) {
            return;
        }
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("popup_type", popupType);
            params.put("popup_id", popupId);
            params.put("dismiss_reason", dismissType);
            params.put("time_since_show", displayDuration);
            
            sendToAnalyticsProviders("1d5f5ba1", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking popup_dismiss", e);
        }
    }

    /**
     * ad_type is the enum constant's name, or null; the boxed price and id arguments may be null
     * and are stored that way.
     */
    public final void trackBiddingLossNotification(String requestId, String trackId, AdType adType, long spaceId, int lossReason, String lossReasonName, Double highestLossPrice, Integer adnId, String reqUuid) {
        if (!enabled) {
            return;
        }
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("ad_type", adType != null ? adType.name() : null);
            params.put("space_id", spaceId);
            params.put("loss_reason", lossReason);
            params.put("loss_reason_name", lossReasonName);
            params.put("highest_loss_price", highestLossPrice);
            params.put("adn_id", adnId);
            params.put("req_uuid", reqUuid);
            
            sendToAnalyticsProviders("214921c6", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking bidding_loss_notification", e);
        }
    }

    /**
     * winPrice is always present because it is a primitive, while expect_cost_price may be null;
     * encryptedPrice is stored as given, without decoding.
     */
    public final void trackBiddingWinNotification(String requestId, String trackId, AdType adType, long spaceId, double winPrice, Double expectCostPrice, String encryptedPrice, String mediaId) {
        if (!enabled) {
            return;
        }
        
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("timestamp", System.currentTimeMillis());
            params.put("request_id", requestId);
            params.put("track_id", trackId);
            params.put("ad_type", adType != null ? adType.name() : null);
            params.put("space_id", spaceId);
            params.put("win_price", winPrice);
            params.put("expect_cost_price", expectCostPrice);
            params.put("encrypted_price", encryptedPrice);
            params.put("media_id", mediaId);
            
            sendToAnalyticsProviders("208b52eb", new HashMap<>(params));
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error tracking bidding_win_notification", e);
        }
    }

    /**
     * Every event in this class passes through here: enrich, normalise the timestamp, then deliver
     * or queue. params is changed in place, and an exception from enrichEvent, including the cache
     * initialisation check, lands in the outer catch, so the event is neither sent nor queued.
     */
    public final void sendToAnalyticsProviders(String eventName, Map<String, Object> params) {
        if (!enabled) {
            return;
        }
        // The caller's timestamp is read before enrichment, so a timestamp key from device info is
        // used only when the caller gave none.
        try {
            // 1) 先捕获原始毫秒时间戳（如果调用方已传入）
            final Object originalTimestamp = params.get("timestamp");

            // 2) 注入设备信息与会话ID
            enrichEvent(eventName, params);

            // 3) 规范化时间戳：优先使用已有时间戳，无效时使用本地当前时间
            final Object tsObj = originalTimestamp != null ? originalTimestamp : params.get("timestamp");
            // A Number is truncated to long, a numeric String is parsed, and anything else becomes
            // the current time, including unparsable text, 0 and negative values: "1500" gives
            // 1500, "abc" gives now.
            Long ts = null;
            if (tsObj instanceof Number) {
                ts = ((Number) tsObj).longValue();
            } else if (tsObj instanceof String) {
                try { ts = Long.parseLong((String) tsObj); } catch (Exception ignore) {}
            }
            if (ts == null || ts <= 0L) {
                ts = System.currentTimeMillis();
            }
            params.put("timestamp", ts);

            // 4) 仅当“可上报”时才发送；否则入队等待后续处理
            if (!analyticsReady || this.analyticsProviders.isEmpty()) {
                // The queued copy already holds this moment's session id and normalised timestamp.
                pendingEvents.offer(new QueuedEvent(eventName, new HashMap<>(params), System.currentTimeMillis())); // 直接复用已充实的参数
                return;
            }

            // 5) 正常发送到所有provider
            for (AnalyticsProvider provider : analyticsProviders) {
                // Each provider has its own try, so one that throws does not stop later ones; they
                // all share the same map, so a change one provider makes is seen by the next.
                try {
                    provider.onEvent(eventName, params);
                } catch (Exception e) {
                    TapADLogger.e("ObservabilityManager: Error sending event to analytics provider", e);
                }
            }
        } catch (Exception e) {
            TapADLogger.e("ObservabilityManager: Error in sendToAnalyticsProviders", e);
        }
    }

    /**
     * 将设备/环境等固定字段自动注入到data根级（便于后端排查）。
     * 不会覆盖调用方已显式传入的同名字段。
     */
    public final void enrichEvent(String eventName, Map<String, Object> params) {
        // Device fields come first, then the session id; a failure in the device step is caught as
        // Throwable, so the session id is still added.
        if (deviceInfoProvider != null) {
            try {
                // 特定事件使用完整设备信息，其他事件使用标准设备信息
                final boolean usesFullDeviceInfo = eventName != null && !eventName.isEmpty()
                    && ("ae7ceba7".equals(eventName)
                        || "1ea8f9c4".equals(eventName)
                        || "3205d189".equals(eventName));
                
                // Three specific event names get the full device info and every other name gets
                // the standard set; a null map from the provider throws and is logged by the catch
                // below.
                final Map<String, Object> props = usesFullDeviceInfo
                    ? deviceInfoProvider.getFullDeviceInfo()
                    : deviceInfoProvider.getStandardDeviceInfo();
                
                // 仅填充缺失的键，避免覆盖
                if (!props.isEmpty()) {
                    // Only missing keys are filled, and containsKey also counts keys mapped to
                    // null, so a caller's explicit null is kept.
                    for (Map.Entry<String, Object> e : props.entrySet()) {
                        if (!params.containsKey(e.getKey())) {
                            params.put(e.getKey(), e.getValue());
                        }
                    }
                }
            } catch (Throwable e) {
                TapADLogger.e("ObservabilityManager: addStandardDeviceInfo error", e);
            }
        }
        
        // 自动添加session_id（如果事件有效且未设置）
        if (eventName != null && !eventName.isEmpty()) {
            // Skipped when session_id is already set: null or an empty String counts as unset, and
            // any other value, even a non-String, counts as set.
            final Object sessionIdObj = params.get("session_id");
            final boolean sessionIdExists = sessionIdObj != null && !(sessionIdObj instanceof String && ((String)sessionIdObj).isEmpty());
            
            if (!sessionIdExists) {
                final long currentTime = System.currentTimeMillis();
                
                // 检查是否需要生成新的session（首次调用或距上次事件超过30分钟）
                final boolean needNewSession = sessionId == null || 
                    (sessionStartTime > 0 && (currentTime - sessionStartTime) > (30 * 60 * 1000L));
                
                // A new id is made on the first call, or after more than 30 minutes (1,800,000 ms)
                // since the last event that got one: events at 0 ms and 1,900,000 ms get different
                // ids, events at 0 and 1,700,000 the same id.
                if (needNewSession) {
                    // At 1000 ms with a random draw of 0.5 the suffix is 0x800, giving
                    // sess_1000_800; the hex part runs from 0 to fff without zero padding.
                    sessionId = "sess_" + currentTime + "_" + Integer.toHexString((int) (Math.random() * 0x1000));
                    sessionStartTime = currentTime;

                    // 在缓存中登记新会话
                    if (!cacheManager.initialized) {
                        // The new id and time are already stored when this throws, so a later call
                        // within 30 minutes reuses the id without reaching registration; the
                        // exception propagates to sendToAnalyticsProviders, which logs it and
                        // drops the event.
                        throw new IllegalStateException("TapCacheManager not initialized. Call initialize() first.");
                    }
                    // The id is registered and marked current in the registry before it is
                    // persisted.
                    SessionRegistry.getInstance().openSession(sessionId);
                    SessionRegistry.getInstance().currentSessionId = sessionId;
                    // The id is persisted as previous_session_id only when a context is set.
                    if (context != null) {
                        cacheManager.putString("previous_session_id", sessionId, CacheScope.PERSISTENT);
                    }
                }
                // Refreshed on every event that reaches this point, so the 30-minute window
                // measures idle time, not session age.
                sessionStartTime = currentTime;
                
                if (sessionId != null && !sessionId.isEmpty()) {
                    params.put("session_id", sessionId);
                }
            }
        }
    }

    /**
     * Returns null when the ad is not an APK download or lacks a package name, FALSE when there is
     * no context or the inspection throws, and otherwise whatever ApkCacheInspector reports.
     */
    private Boolean hasCachedApk(AdInfo adInfo) {
        final AppInfo appInfo = adInfo.appInfo;
        if (appInfo == null || appInfo.packageName == null ||
            !AdInfoUtils.isApkDownloadAd(adInfo)) {
            return null;
        }
        if (context != null) {
            try {
                return ApkCacheInspector.hasCachedApk(context, adInfo);
            } catch (Exception e) {
                TapADLogger.e("ObservabilityManager: Failed to inspect cached APK state", e);
            }
        }
        return Boolean.FALSE;
    }

}
