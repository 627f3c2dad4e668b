/*
 * Exercises the banner view end to end against the test host's stub backend and ad network. Each
 * test declares a banner ad unit, loads it into a Robolectric activity through load, then moves
 * time with advance and checks the strings the listener recorded, the view's children, its AdState
 * and the events the backend received. load must run before any lifecycle step because it sets
 * controller, which the pause, resume and destroy calls use. The cases cover a plain load and
 * click, interval refresh with pausing and destroy, and no-fill, unusable-view and failed-refresh
 * paths.
 */
package com.unity3d.mediation;

import static com.unity3d.mediation.stubs.MediationBackendStub.lineItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.AdNetworkName;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.UsageType;
import com.unity3d.mediation.stubs.StubAdNetwork;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class BannerAdViewTest extends SdkTestHost {

    private ActivityController<Activity> controller;

    /** Initializes, then opens the activity that the banner lives in and loads the banner into it. */
    private BannerAdView load(String adUnitId) {
        initialize();
        controller = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout layout = new FrameLayout(controller.get());
        controller.get().setContentView(layout);
        BannerAdView banner = new BannerAdView(controller.get(), adUnitId);
        layout.addView(banner);
        banner.setListener(new IBannerAdViewListener() {
            @Override
            public void onBannerAdViewLoaded(BannerAdView bannerAdView) {
                hear("loaded");
            }

            @Override
            public void onBannerAdViewRefreshed(BannerAdView bannerAdView, LoadError error, String message) {
                hear("refreshed " + error);
            }

            @Override
            public void onBannerAdViewFailedLoad(BannerAdView bannerAdView, LoadError error, String message) {
                hear("failed " + error);
            }

            @Override
            public void onBannerAdViewClicked(BannerAdView bannerAdView) {
                hear("clicked");
            }
        });
        banner.load();
        // Two entries are awaited because an earlier one, "app complete" in the assertions,
        // precedes the load's own loaded or failed entry.
        await(() -> heard.size() == 2);
        return banner;
    }

    private void addBannerUnit(int refreshSeconds) {
        // Declares a one-line-item Unity banner unit; the tests pass 0 where they never move time
        // to a refresh and 30 where they do.
        backend.addAdUnit("banner", AdUnitFormat2.AD_UNIT_FORMAT_BANNER, refreshSeconds, true,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
    }

    /** Lets the background work settle, moves the clock on, then lets the reload and main threads run. */
    private static void advance(int seconds) throws InterruptedException {
        Thread.sleep(100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        Thread.sleep(200);
        await(() -> true);
    }

    @Test
    public void loadsAndDisplaysTheBanner() {
        addBannerUnit(0);
        // A one-element array holds the captured impression because the lambda can only capture
        // effectively final locals.
        ImpressionData[] impression = new ImpressionData[1];
        ImpressionEventPublisher.subscribe((adUnitId, data) -> impression[0] = data);
        BannerAdView banner = load("banner");

        assertEquals(List.of("app complete", "loaded"), heard);
        assertEquals(1, banner.getChildCount());
        assertEquals(AdState.SHOWING, banner.adStateHolder.getState());
        assertEquals("li-1", impression[0].lineItemId);

        network.lastBanner.get().click();
        await(() -> heard.contains("clicked"));
        await(() -> backend.events().containsAll(List.of("EVENT_TYPE_BANNER_ADUNIT_LOADED",
                "EVENT_TYPE_BANNER_ADUNIT_ATTACHED_TO_VIEW_HIERARCHY", "EVENT_TYPE_BANNER_ADUNIT_CLICKED")));
    }

    @Test
    public void refreshesOnTheIntervalAndPausesWithTheActivity() throws Exception {
        addBannerUnit(30);
        BannerAdView banner = load("banner");
        View first = banner.getChildAt(0);

        // After 30 simulated seconds the first refresh fires; a successful refresh reports a null
        // error, hence "refreshed null", and the single child is a new view.
        advance(30);
        await(() -> heard.contains("refreshed null"));
        View second = banner.getChildAt(0);
        assertEquals(1, banner.getChildCount());
        assertNotSame(first, second);

        // The activity pauses ten seconds into the next 30-second interval. Sixty paused seconds
        // bring no refresh, and after resuming, 19 more seconds (10 + 19 = 29) still leave the
        // same view, while one more second reaches 30 and refreshes, so paused time is not
        // counted.
        advance(10);
        controller.pause();
        advance(60);
        assertEquals(1, heard.stream().filter(h -> h.startsWith("refreshed")).count());
        controller.resume();
        advance(19);
        assertSame(second, banner.getChildAt(0));
        advance(1);
        await(() -> heard.stream().filter(h -> h.startsWith("refreshed")).count() == 2);
        await(() -> backend.events().contains("EVENT_TYPE_BANNER_ADUNIT_REFRESH_CALLED"));

        StubAdNetwork.Banner shown = network.lastBanner.get();
        // Destroying removes the child and destroys the stub's banner, and a further 60 seconds
        // bring no third refresh.
        banner.destroy();
        assertEquals(0, banner.getChildCount());
        assertTrue(shown.destroyed);
        advance(60);
        assertEquals(2, heard.stream().filter(h -> h.startsWith("refreshed")).count());
        await(() -> backend.events().contains("EVENT_TYPE_BANNER_ADAPTER_DESTROYED"));

        // The destroyed activity's application lets go of the lifecycle tracker.
        List<?> callbacks = ReflectionHelpers.getField(controller.get().getApplication(), "mActivityLifecycleCallbacks");
        assertTrue(callbacks.contains(banner.lifecycleTracker.lifecycleCallbacks));
        controller.destroy();
        assertFalse(callbacks.contains(banner.lifecycleTracker.lifecycleCallbacks));
    }

    @Test
    public void failurePaths() throws Exception {
        backend.addAdUnit("empty", AdUnitFormat2.AD_UNIT_FORMAT_BANNER, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("fill", "false")));
        load("empty");
        assertEquals("failed NO_FILL", heard.get(1));

        // A view that can't be added fails the load, and only that is heard.
        heard.clear();
        backend.addAdUnit("attached", AdUnitFormat2.AD_UNIT_FORMAT_BANNER, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("view", "attached")));
        BannerAdView attached = load("attached");
        // advance(0) only lets pending work run, so the next assertion shows that nothing else was
        // heard after the failure.
        advance(0);
        assertEquals(List.of("app complete", "failed UNKNOWN"), heard);
        assertEquals(AdState.UNLOADED, attached.adStateHolder.getState());

        heard.clear();
        addBannerUnit(30);
        BannerAdView banner = load("banner");
        View shown = banner.getChildAt(0);
        // With the network set to no fill, the refresh at 30 seconds fails, yet the shown view
        // stays in place and the state stays SHOWING.
        network.noFill = true;
        advance(30);
        await(() -> heard.contains("refreshed NO_FILL"));
        assertSame(shown, banner.getChildAt(0));
        assertEquals(AdState.SHOWING, banner.adStateHolder.getState());
    }
}
