/*
 * Robolectric test that follows the startup order an app needs. It initialises TapCacheManager
 * with a context first. It then gives ObservabilityManager its context, registers a provider that
 * prints each event, and marks analytics ready. After that it records a splash ad's request, show,
 * click and close under one request id, so the events link together.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The example: what an app does to set the library going. Run it with
 * mvn -q test -Dtest=ObservabilityExample
 */
@RunWith(RobolectricTestRunner.class)
public class ObservabilityExample {

    @Test
    public void run() {
        final Context context = RuntimeEnvironment.getApplication();
        TapCacheManager.getInstance().initialize(context);

        final ObservabilityManager manager = ObservabilityManager.getInstance();
        manager.context = context;
        manager.analyticsProviders.add((eventName, params) -> System.out.println(eventName + " " + params));
        // Until this flag is set, events are held in a queue instead of being printed.
        manager.analyticsReady = true;

        manager.trackStandardAdRequest("req-1", 1001L, AdType.SPLASH, new HashMap<>());

        final AdInfo adInfo = new AdInfo();
        adInfo.trackBackData = new TrackBackData();
        adInfo.trackBackData.requestId = "req-1";
        adInfo.trackId = "track-1";
        adInfo.spaceId = 1001L;
        adInfo.bidPrice = 2.5;
        manager.trackAdShown(AdType.SPLASH, adInfo, new HashMap<>());

        manager.trackStandardUserClick("req-1", "track-1", AdType.SPLASH, new HashMap<>());
        manager.trackStandardUserClose("req-1", "track-1", AdType.SPLASH, "button", "user", new HashMap<>());
    }
}
