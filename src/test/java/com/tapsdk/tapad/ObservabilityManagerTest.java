/*
 * Robolectric tests for ObservabilityManager's event pipeline. setUp resets both singletons by
 * nulling their instance fields, so each test gets a fresh manager and cache. It then attaches a
 * provider that records every delivered event name and params map, in order. Each test calls
 * tracking methods and asserts event names, params keys, timer and queue state, session ids and
 * log output. Helper methods build maps, fetch the latest event and make a minimal AdInfo.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.log.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ObservabilityManagerTest {

    private Context context;
    private ObservabilityManager manager;
    private final List<String> names = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Nulling the instance before getInstance forces a fresh cache manager, so a test that
        // clears initialized does not leak into the next test.
        TapCacheManager.instance = null;
        TapCacheManager.getInstance().initialize(context);
        // A fresh manager per test keeps providers added here from piling up across tests.
        ObservabilityManager.instance = null;
        manager = ObservabilityManager.getInstance();
        manager.context = context;
        // Records delivered events in order, so tests can check names by index and read params
        // through last().
        manager.analyticsProviders.add((eventName, params) -> {
            names.add(eventName);
            events.add(params);
        });
        // Ready plus at least one provider lets events go straight out instead of queueing.
        manager.analyticsReady = true;
    }

    /**
     * Returns the latest delivered params map; throws if nothing was delivered.
     */
    private Map<String, Object> last() {
        return events.get(events.size() - 1);
    }

    /**
     * Builds a map from alternating key and value arguments, so map("k", "v") gives {k=v}. Null
     * values are allowed, and an odd argument count throws on the missing value.
     */
    private HashMap<String, Object> map(Object... keysAndValues) {
        final HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Minimal ad with the given request id, track id t1, space id 7, no app info and a zero bid
     * price.
     */
    private AdInfo adInfo(String requestId) {
        final AdInfo adInfo = new AdInfo();
        adInfo.trackBackData = new TrackBackData();
        adInfo.trackBackData.requestId = requestId;
        adInfo.trackId = "t1";
        adInfo.spaceId = 7L;
        return adInfo;
    }

    @Test
    public void setUpDeliversEventsAndDisabledRecordsNothing() {
        assertSame(manager, ObservabilityManager.getInstance());
        manager.trackEvent("e1", null);
        assertEquals(Arrays.asList("e1"), names);

        // After disabling, neither the tracking calls nor a direct send reach the provider, and
        // nothing is timed or queued. names stays at the one event sent earlier.
        manager.enabled = false;
        manager.trackEvent("e2", null);
        manager.trackStandardAdRequest("r1", 1L, AdType.BANNER, new HashMap<>());
        manager.sendToAnalyticsProviders("e3", new HashMap<>());
        assertEquals(1, names.size());
        assertTrue(manager.adTimers.isEmpty());
        assertTrue(manager.pendingEvents.isEmpty());
    }

    @Test
    public void eventsQueueWhileNotReadyOrWithoutProvider() {
        // Covers both ways an event is queued: not ready, or ready with no provider.
        manager.analyticsReady = false;
        manager.trackEvent("e1", null);
        manager.analyticsReady = true;
        manager.analyticsProviders.clear();
        manager.trackEvent("e2", null);

        assertEquals(2, manager.pendingEvents.size());
        final ObservabilityManager.QueuedEvent first = manager.pendingEvents.peek();
        assertEquals("e1", first.eventName);
        // Queued params already hold a Long timestamp, even though trackEvent received null
        // params.
        assertTrue(first.params.get("timestamp") instanceof Long);
        assertTrue(names.isEmpty());
    }

    @Test
    public void failingProviderIsLoggedAndNextStillReceives() {
        // Inserted at index 0 so the failing provider runs first. The recording provider after it
        // must still get the event, and the exception is logged under the TapAD tag instead of
        // being thrown.
        manager.analyticsProviders.add(0, (eventName, params) -> {
            throw new IllegalStateException("provider down");
        });
        manager.trackEvent("e1", null);

        assertEquals(Arrays.asList("e1"), names);
        final ShadowLog.LogItem item = ShadowLog.getLogsForTag(TapADLogger.TAG).get(0);
        assertTrue(item.msg.contains("analytics provider"));
        assertEquals("provider down", item.throwable.getMessage());
    }

    @Test
    public void timestampIsNormalised() {
        // A numeric string timestamp is parsed to a Long: "12345" becomes 12345L.
        manager.sendToAnalyticsProviders("e1", map("timestamp", "12345"));
        assertEquals(12345L, last().get("timestamp"));

        // Unparseable text and zero are both replaced with the current time, so the value is at
        // least the time read just before the send.
        for (Object bad : new Object[] {"abc", 0}) {
            final long before = System.currentTimeMillis();
            manager.sendToAnalyticsProviders("e1", map("timestamp", bad));
            assertTrue((Long) last().get("timestamp") >= before);
        }
    }

    @Test
    public void deviceFieldsFillOnlyAbsentKeysAndFullSetForThreeEvents() {
        // The two sets differ in model and imei, so each assert can tell which set filled the
        // params.
        manager.deviceInfoProvider = new DeviceInfoProvider() {
            @Override
            public Map<String, Object> getStandardDeviceInfo() {
                return map("os", "android", "model", "std");
            }

            @Override
            public Map<String, Object> getFullDeviceInfo() {
                return map("os", "android", "model", "full", "imei", "x");
            }
        };
        // os is present with a null value, so it stays null and is not filled. model is absent, so
        // it gets the standard value std. imei exists only in the full set, so it stays out.
        manager.sendToAnalyticsProviders("e1", map("os", null));
        assertNull(last().get("os"));
        assertEquals("std", last().get("model"));
        assertFalse(last().containsKey("imei"));

        // These three event names get the full set instead, including imei.
        for (String full : new String[] {"ae7ceba7", "1ea8f9c4", "3205d189"}) {
            manager.sendToAnalyticsProviders(full, new HashMap<>());
            assertEquals("full", last().get("model"));
            assertEquals("x", last().get("imei"));
        }
    }

    @Test
    public void sessionIsCreatedRegisteredPersistedReusedAndRenewed() {
        // The first event creates a session id of the form sess_, digits, underscore, then one to
        // three hex characters. The id is made current in SessionRegistry, stored there under
        // itself, and saved as previous_session_id in tapad_cache.
        manager.trackEvent("e1", null);
        final String first = (String) last().get("session_id");
        assertTrue(first.matches("sess_\\d+_[0-9a-f]{1,3}"));
        final SessionRegistry registry = SessionRegistry.getInstance();
        assertEquals(first, registry.currentSessionId);
        assertEquals(first, registry.sessions.get(first).key);
        assertEquals(first, context.getSharedPreferences("tapad_cache", Context.MODE_PRIVATE)
                .getString("previous_session_id", null));

        // A second event within the window reuses the same id.
        manager.trackEvent("e2", null);
        assertEquals(first, last().get("session_id"));

        // With the start moved 31 minutes back, the next event opens a new session, and that
        // session becomes current.
        manager.sessionStartTime = System.currentTimeMillis() - 31 * 60 * 1000L;
        manager.trackEvent("e3", null);
        final String renewed = (String) last().get("session_id");
        assertNotEquals(first, renewed);
        assertEquals(renewed, registry.currentSessionId);
    }

    @Test
    public void sessionIsNotPersistedWithoutContext() {
        // Cleared with commit so that the later null check cannot see an id saved by an earlier
        // test.
        context.getSharedPreferences("tapad_cache", Context.MODE_PRIVATE).edit().clear().commit();
        // Without a context the event still gets a session id, but nothing is written to
        // preferences.
        manager.context = null;
        manager.trackEvent("e1", null);

        assertTrue(last().containsKey("session_id"));
        assertNull(context.getSharedPreferences("tapad_cache", Context.MODE_PRIVATE)
                .getString("previous_session_id", null));
    }

    @Test
    public void eventIsDroppedAndLoggedWhenCacheNotInitialised() {
        // When the cache is flagged uninitialised, the event is neither delivered nor queued, and
        // an IllegalStateException is logged instead.
        TapCacheManager.getInstance().initialized = false;
        manager.trackEvent("e1", null);

        assertTrue(names.isEmpty());
        assertTrue(manager.pendingEvents.isEmpty());
        assertTrue(ShadowLog.getLogsForTag(TapADLogger.TAG).get(0).throwable instanceof IllegalStateException);
    }

    @Test
    public void adLifecycleIsTracked() throws InterruptedException {
        // A request records request_id, space_id, the type's name and custom_params, and starts a
        // timer keyed by the request id.
        manager.trackStandardAdRequest("r1", 7L, AdType.SPLASH, map("k", "v"));
        assertEquals("28d85dfe", names.get(0));
        assertEquals("r1", last().get("request_id"));
        assertEquals(7L, last().get("space_id"));
        assertEquals("SPLASH", last().get("ad_type"));
        assertEquals(map("k", "v"), last().get("custom_params"));
        assertTrue(manager.adTimers.containsKey("r1"));

        // This show variant takes time_to_show from its argument, here 5, and has no space id
        // parameter.
        manager.trackStandardAdShown("r0", "t0", AdType.BANNER, 5L, new HashMap<>());
        assertEquals("43218a30", names.get(1));
        assertEquals("t0", last().get("track_id"));
        assertEquals(5L, last().get("time_to_show"));
        assertFalse(last().containsKey("space_id"));

        // The 20 ms sleep after r1's request makes its measured time_to_show at least 20.
        Thread.sleep(20);
        final AdInfo adInfo = adInfo("r1");
        adInfo.bidPrice = 2.5;
        adInfo.minaId = 9L;
        // trackAdShown reads the request, track and space ids from the AdInfo and adds bid_price
        // and mina_id. It merges custom keys such as render_type into the top-level params.
        manager.trackAdShown(AdType.SPLASH, adInfo, map("render_type", "native"));
        assertEquals("43218a30", names.get(2));
        assertTrue((Long) last().get("time_to_show") >= 20);
        assertEquals(2.5, last().get("bid_price"));
        assertEquals(9L, last().get("mina_id"));
        assertEquals("native", last().get("render_type"));
        assertEquals(7L, last().get("space_id"));

        // A click puts time_to_click inside custom_params, not at the top level.
        manager.trackStandardUserClick("r1", "t1", AdType.SPLASH, new HashMap<>());
        assertEquals("b0b1c4bd", names.get(3));
        assertTrue(((Map<?, ?>) last().get("custom_params")).containsKey("time_to_click"));

        // Null custom params are accepted; the close type and reason become close_type and
        // close_reason.
        manager.trackStandardUserClose("r1", "t1", AdType.SPLASH, "skip", "user", null);
        assertEquals("58cd087a", names.get(4));
        assertEquals("skip", last().get("close_type"));
        assertEquals("user", last().get("close_reason"));
    }

    /**
     * Sends a FEED click for the request id, presetting time_to_click only when given is non-null,
     * and returns the time_to_click found in the delivered custom_params.
     */
    private Object timeToClick(String requestId, Object given) {
        final HashMap<String, Object> custom = new HashMap<>();
        if (given != null) {
            custom.put("time_to_click", given);
        }
        manager.trackStandardUserClick(requestId, "t1", AdType.FEED, custom);
        return ((Map<?, ?>) last().get("custom_params")).get("time_to_click");
    }

    @Test
    public void timeToClickRules() {
        // After a request with no show, the computed time_to_click is 0.
        manager.trackStandardAdRequest("r0", 7L, AdType.FEED, new HashMap<>());
        assertEquals(0L, timeToClick("r0", null));

        // After a show whose timer lastEventTime is set 5000 ms back, an Integer 500 from the
        // caller is kept. A missing value, the string "500" or the Long 3600001 are each replaced
        // by the measured gap, which is at least 5000.
        manager.trackStandardAdShown("r1", "t1", AdType.FEED, 0L, new HashMap<>());
        manager.adTimers.get("r1").lastEventTime = System.currentTimeMillis() - 5000;
        assertEquals(500, timeToClick("r1", 500));
        // Later clicks still measure at least 5000, so a click does not reset lastEventTime.
        assertTrue((Long) timeToClick("r1", null) >= 5000);
        assertTrue((Long) timeToClick("r1", "500") >= 5000);
        assertTrue((Long) timeToClick("r1", 3600001L) >= 5000);
    }

    @Test
    public void hasCachedApkIsAbsentFalseOrTrue() throws Exception {
        final AdInfo adInfo = adInfo("r1");
        // has_cached_apk appears only when the app info has both a package name and a non-empty
        // download URL. It is absent with no app info, with no package name, and with an empty
        // URL.
        manager.trackAdShown(AdType.FEED, adInfo, new HashMap<>());
        assertFalse(last().containsKey("has_cached_apk"));

        adInfo.appInfo = new AppInfo();
        adInfo.appInfo.downloadUrl = "https://example.com/a.apk";
        manager.trackAdShown(AdType.FEED, adInfo, new HashMap<>());
        assertFalse(last().containsKey("has_cached_apk"));

        adInfo.appInfo.packageName = "com.example.game";
        adInfo.appInfo.downloadUrl = "";
        manager.trackAdShown(AdType.FEED, adInfo, new HashMap<>());
        assertFalse(last().containsKey("has_cached_apk"));

        adInfo.appInfo.downloadUrl = "https://example.com/a.apk";
        manager.trackAdShown(AdType.FEED, adInfo, new HashMap<>());
        assertEquals(false, last().get("has_cached_apk"));

        // Without a context the key is still present, with the value false.
        manager.context = null;
        manager.trackAdShown(AdType.FEED, adInfo, new HashMap<>());
        assertEquals(false, last().get("has_cached_apk"));

        manager.context = context;
        // A one-byte file named after the package makes it true; an empty file would still give
        // false.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "com.example.game.apk"))) {
            out.write(1);
        }
        manager.trackAdShown(AdType.FEED, adInfo, new HashMap<>());
        assertEquals(true, last().get("has_cached_apk"));
    }

    @Test
    public void exposureIsTracked() {
        // Each exposure call has its own event name; the asserts check visibility_percent, reason
        // and track_id.
        manager.trackStandardExposureValid("r1", "t1", 60, 1000L, null);
        manager.trackStandardExposureInvalid("r1", "t1", 7L, "too_small", 10, 50, null);
        manager.trackStandardExposureOrigin("r1", "t1", null);
        assertEquals(Arrays.asList("7a35dbeb", "d947985c", "4d235817"), names);
        assertEquals(60, events.get(0).get("visibility_percent"));
        assertEquals("too_small", events.get(1).get("reason"));
        assertEquals("t1", events.get(2).get("track_id"));
    }

    @Test
    public void namedEventKeepsCallerMapAndTimestamp() {
        final HashMap<String, Object> params = map("timestamp", 99L, "k", "v");
        manager.trackEvent("custom", params);
        assertEquals("custom", names.get(0));
        assertSame(params, last());
        assertEquals(99L, params.get("timestamp"));
        assertTrue(params.containsKey("session_id"));
    }

    @Test
    public void appLaunchesAreTracked() {
        // Launch events carry package_name, and the first-launch event adds time_since_install.
        manager.trackAppLaunch("r1", "t1", "com.example.game");
        manager.trackAppFirstLaunch("r1", "t1", "com.example.game");
        assertEquals(Arrays.asList("0d212124", "ef172820"), names);
        assertEquals("com.example.game", events.get(0).get("package_name"));
        assertTrue(events.get(1).containsKey("time_since_install"));
    }

    @Test
    public void deeplinksAreTracked() {
        // Click, success and failure each have their own event name; failure adds error_reason.
        manager.trackDeeplinkClick("r1", "t1", "app://x");
        manager.trackDeeplinkSuccess("r1", "t1", "app://x");
        manager.trackDeeplinkFailed("r1", "t1", "app://x", "not_installed");
        assertEquals(Arrays.asList("4534d202", "efc49457", "e3e9b8bb"), names);
        assertEquals("app://x", events.get(1).get("deeplink_url"));
        assertEquals("not_installed", events.get(2).get("error_reason"));
    }

    @Test
    public void landingPagesAreTracked() {
        manager.trackLandingPageOpen("r1", "t1", "https://example.com");
        // Here the duration is the first argument, before the request and track ids.
        manager.trackLandingPageClose(3000L, "r1", "t1", "https://example.com");
        assertEquals(Arrays.asList("06df42fc", "ee8f376e"), names);
        assertEquals("https://example.com", events.get(0).get("landing_url"));
        assertEquals(3000L, events.get(1).get("view_duration"));
    }

    @Test
    public void installProgressAndFailureAreTracked() {
        // Progress and elapsed time come first; the ad type is stored by name, here REWARD_VIDEO.
        manager.trackInstallProgress(40, 1500L, "r1", "t1", "com.example.game");
        manager.trackInstallFailed("r1", "t1", AdType.REWARD_VIDEO, "https://example.com/a.apk", 3, "disk full", null);
        assertEquals(Arrays.asList("988c266e", "4031fd86"), names);
        assertEquals(40, events.get(0).get("progress_percent"));
        assertEquals("REWARD_VIDEO", events.get(1).get("ad_type"));
        assertEquals(3, events.get(1).get("error_code"));
    }

    @Test
    public void permissionsAndComplianceAreTracked() {
        // A permission request takes no request id or track id.
        manager.trackPermissionRequest("location", "ACCESS_FINE_LOCATION");
        manager.trackPermissionResult("r1", "t1", "location", "ACCESS_FINE_LOCATION", true, 200L, "allow");
        manager.trackPermissionInfoClick("r1", "t1", "https://example.com/perm");
        manager.trackPrivacyPolicyClick("r1", "t1", "https://example.com/policy");
        manager.trackComplianceInfoShow("r1", "t1", new ArrayList<>(Arrays.asList("privacy")));
        assertEquals(Arrays.asList("740edcbc", "0bafde34", "d209faff", "13296cb7", "c8184bf5"), names);
        assertEquals("location", events.get(0).get("permission_type"));
        assertEquals(true, events.get(1).get("granted"));
        assertEquals("https://example.com/perm", events.get(2).get("permission_url"));
        assertEquals("https://example.com/policy", events.get(3).get("policy_url"));
        assertEquals(Arrays.asList("privacy"), events.get(4).get("show_items"));
    }

    @Test
    public void miniprogramLaunchesAreTracked() {
        manager.trackMiniprogramLaunchAttempt("r1", "t1", "wx1", "gh_1", "/index", "link", "sdk");
        manager.trackMiniprogramLaunchFailed("r1", "t1", "no_wechat", "open_h5");
        assertEquals(Arrays.asList("9247c3b4", "c2d39265"), names);
        assertEquals("gh_1", events.get(0).get("wx_mini_program_id"));
        assertEquals("open_h5", events.get(1).get("fallback_action"));
    }

    @Test
    public void popupsAreTracked() {
        // A show ends with is_blocking, and a dismiss ends with time_since_show, here 900.
        manager.trackPopupShow("r1", "t1", "download", "card", "click", true);
        manager.trackPopupAction("r1", "t1", "download", "card", "confirm", "OK", "accepted", 800L);
        manager.trackPopupDismiss("r1", "t1", "download", "card", "back", 900L);
        assertEquals(Arrays.asList("15967f45", "99a956ae", "1d5f5ba1"), names);
        assertEquals(true, events.get(0).get("is_blocking"));
        assertEquals("accepted", events.get(1).get("decision"));
        assertEquals(900L, events.get(2).get("time_since_show"));
    }

    @Test
    public void biddingNoticesAreTracked() {
        // A null ad type still puts the ad_type key, with a null value.
        manager.trackBiddingLossNotification("r1", "t1", null, 7L, 2, "low_price", 3.5, 11, "u1");
        manager.trackBiddingWinNotification("r1", "t1", AdType.INTERSTITIAL, 7L, 4.5, 4.0, "enc", "m1");
        assertEquals(Arrays.asList("214921c6", "208b52eb"), names);
        assertTrue(events.get(0).containsKey("ad_type"));
        assertNull(events.get(0).get("ad_type"));
        assertEquals(3.5, events.get(0).get("highest_loss_price"));
        assertEquals("INTERSTITIAL", events.get(1).get("ad_type"));
        assertEquals(4.5, events.get(1).get("win_price"));
    }
}
