/*
 * Tests of InterstitialAd loading and showing. Each test sets up ad units and their line items in
 * MediationBackendStub, initializes, loads the ad through the SDK's waterfall and shows it. It
 * then checks the listener order, the ad state, the published ImpressionData and the events the
 * backend recorded. Line item parameters such as fill=false and show=fail, and
 * network.answerTokens, steer how StubAdNetwork answers.
 */
package com.unity3d.mediation;

import static com.unity3d.mediation.stubs.MediationBackendStub.lineItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.mediation.ad.LoadListener;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.AdNetworkName;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums.UsageType;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class InterstitialAdTest extends SdkTestHost {

    /**
     * Holds the last ImpressionData published to the subscriber. One test seeds it with a non-null
     * value so that a later null proves the subscriber was called with null.
     */
    private final AtomicReference<ImpressionData> impression = new AtomicReference<>();

    /**
     * Each callback goes through hear, so exact strings check both the order and main-thread
     * delivery.
     */
    private IInterstitialAdShowListener showListener() {
        return new IInterstitialAdShowListener() {
            @Override
            public void onInterstitialShowed(InterstitialAd ad) {
                hear("showed");
            }

            @Override
            public void onInterstitialClicked(InterstitialAd ad) {
                hear("clicked");
            }

            @Override
            public void onInterstitialClosed(InterstitialAd ad) {
                hear("closed");
            }

            @Override
            public void onInterstitialFailedShow(InterstitialAd ad, ShowError error, String msg) {
                hear("show failed " + error);
            }
        };
    }

    @Test
    public void loadsThroughTheWaterfallAndShows() throws Exception {
        // The waterfall has li-1 set not to fill and li-2 on VUNGLE, which has no registered
        // adapter. Only li-3, UNITY header bidding, can serve. The test expects li-3 to win and
        // events for the failed request and the missing adapter.
        backend.addAdUnit("inter", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, true,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("fill", "false")),
                lineItem("li-2", AdNetworkName.VUNGLE, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()),
                lineItem("li-3", AdNetworkName.UNITY, UsageType.HEADER_BIDDING_USAGE_TYPE, Map.of()));
        // The subscriber is added before initialize, so it is in place when the impression is
        // published.
        ImpressionEventPublisher.subscribe((adUnitId, data) -> impression.set(data));
        initialize();

        InterstitialAd ad = loaded(new InterstitialAd(activity, "inter"));
        assertEquals(AdState.LOADED, ad.getAdState());
        // UNITY is the header-bidding adapter, so its token is expected first in the configuration
        // request's tokens.
        Sdk.ConfigurationRequest request = Sdk.ConfigurationRequest.parseFrom(backend.bodies("/v1/configuration").get(0));
        assertEquals(AdNetworkName.UNITY, request.getTokens(0).getAdNetworkName());

        ad.show(showListener());
        await(() -> heard.contains("closed"));
        assertEquals(List.of("app complete", "inter loaded", "showed", "clicked", "closed"), heard);
        // After closing, the ad falls back to UNLOADED and needs a new load before it can show
        // again.
        assertEquals(AdState.UNLOADED, ad.getAdState());
        ImpressionData data = impression.get();
        // The expected fields come from the ad unit's configuration: placementId is "placement-"
        // plus the line item id, and country is the configured "FI".
        assertEquals("inter", data.adUnitId);
        assertEquals("li-3", data.lineItemId);
        assertEquals("placement-li-3", data.placementId);
        assertEquals("FI", data.country);
        assertEquals("AD_UNIT_FORMAT_INTERSTITIAL", data.adUnitFormat);
        assertEquals("UNITY", data.adSourceName);

        // These events are posted asynchronously after the close callback, so the test waits for
        // them first.
        await(() -> backend.events().containsAll(List.of("LINE_ITEM_ACTION_IMPRESSION", "LINE_ITEM_ACTION_COMPLETE",
                "EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW")));
        List<String> events = backend.events();
        assertTrue(events.toString(), events.containsAll(List.of("AD_UNIT_ACTION_LOAD_CALLED",
                "AD_UNIT_ACTION_CONFIGURATION_REQUESTED", "AD_UNIT_ACTION_CONFIGURATION_REQUEST_SUCCESS",
                "WATERFALL_ACTION_AD_REQUESTED", "LINE_ITEM_ACTION_AD_REQUEST_FAILED", "LINE_ITEM_ACTION_AD_RECEIVED",
                "AD_UNIT_ACTION_SHOW_CALLED", "LINE_ITEM_ACTION_AD_SHOWN", "LINE_ITEM_ACTION_CLICK",
                "EVENT_TYPE_GET_HB_TOKEN_SUCCESS", "EVENT_TYPE_ADAPTER_LOAD_FAILED", "EVENT_TYPE_FAILED_TO_FIND_ADAPTER",
                "EVENT_TYPE_INTERSTITIAL_ADUNIT_LOADED")));
    }

    @Test
    public void loadErrorPaths() {
        // "inter" loads normally. "banner" has banner format but is loaded as an interstitial. In
        // "empty", li-1 does not fill and li-2 is APPLOVIN, which has no adapter.
        backend.addAdUnit("inter", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        backend.addAdUnit("banner", AdUnitFormat2.AD_UNIT_FORMAT_BANNER, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        backend.addAdUnit("empty", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("fill", "false")),
                lineItem("li-2", AdNetworkName.APPLOVIN, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        initialize();

        InterstitialAd ad = new InterstitialAd(activity, "inter");
        ad.load(loadListener("inter"));
        // A load while one is already running fails at once with AD_UNIT_LOADING, so it is
        // asserted right away without await.
        ad.load(loadListener("again"));
        assertTrue(heard.contains("again failed AD_UNIT_LOADING"));
        await(() -> heard.contains("inter loaded"));
        // A load on an ad that is already loaded reports loaded immediately.
        ad.load(loadListener("loaded"));
        assertTrue(heard.contains("loaded loaded"));

        for (String adUnitId : List.of("unknown", "banner", "empty")) {
            // "unknown" has no configuration, and the backend answers it with HTTP 404.
            new InterstitialAd(activity, adUnitId).load(loadListener(adUnitId));
        }
        // Seven entries: "app complete", "again failed", "inter loaded", "loaded loaded", plus one
        // result for each of the three ad units.
        await(() -> heard.size() == 7);
        // Both the 404 and the format mismatch are expected to surface as NETWORK_ERROR. A
        // waterfall with no fill gives NO_FILL.
        assertTrue(heard.toString(), heard.containsAll(List.of("unknown failed NETWORK_ERROR",
                "banner failed NETWORK_ERROR", "empty failed NO_FILL")));
    }

    @Test
    public void aLoadBeforeInitializationCompletesWaitsForIt() {
        // A 300 ms initialization delay in the response lets the load start before initialization
        // completes.
        backend.sdkConfiguration = backend.sdkConfiguration.toBuilder().setInitializationDelayInMilliseconds(300).build();
        backend.addAdUnit("inter", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("app"), null));
        // Captured so that the load listener can report the state at the moment the load finishes.
        InitializationService initialization = ServiceContainer.INSTANCE.getInitializationService();
        // The app hears the load and the initialization in either order; what counts is that the
        // waterfall ran only once initialization had completed.
        new InterstitialAd(activity, "inter").load(new LoadListener() {
            @Override
            public void onLoaded() {
                hear("inter loaded while " + initialization.getState());
            }

            @Override
            public void onFailed(LoadError error, String message) {
                hear("inter failed " + error);
            }
        });
        // Two entries are expected: "app complete" and the ad's single load result.
        await(() -> heard.contains("app complete") && heard.size() == 2);
        assertTrue(heard.toString(), heard.contains("inter loaded while INITIALIZED"));
    }

    @Test
    public void showErrorPathsAndImpressionsWithoutReporting() {
        backend.addAdUnit("inter", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        backend.addAdUnit("broken", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of("show", "fail")));
        // Seeded non-null, so the assertNull at the end proves the subscriber ran with null data,
        // since impression reporting is off for "inter".
        impression.set(new ImpressionData.Builder().build());
        ImpressionEventPublisher.subscribe((adUnitId, data) -> impression.set(data));
        initialize();

        new InterstitialAd(activity, "inter").show(showListener());
        // Index 0 is "app complete". Showing an ad that was never loaded fails at once with
        // AD_NOT_LOADED.
        assertEquals("show failed AD_NOT_LOADED", heard.get(1));

        InterstitialAd broken = loaded(new InterstitialAd(activity, "broken"));
        broken.show(showListener());
        // show=fail makes the network fail the show; the ad must then return to UNLOADED.
        await(() -> heard.contains("show failed AD_NETWORK_ERROR"));
        assertEquals(AdState.UNLOADED, broken.getAdState());

        loaded(new InterstitialAd(activity, "inter")).show(showListener());
        await(() -> heard.contains("closed"));
        assertNull(impression.get());
    }

    @Test
    public void aSilentBidderTimesOutAndAFailedEventIsRetried() {
        // A 100 ms token timeout. With answerTokens false the token request gets no answer, so the
        // load must go on after the timeout and record GET_HB_TOKEN_FAILED.
        backend.sdkConfiguration = backend.sdkConfiguration.toBuilder()
                .setHeaderBiddingTokenFetchTimeoutInMilliseconds(100).build();
        backend.addAdUnit("inter", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, false,
                lineItem("li-1", AdNetworkName.UNITY, UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));
        network.answerTokens = false;
        initialize();
        // Set after initialize so that initialization posts are unaffected. The next /api/v1 post
        // gets 500, and with the default two retries it is sent again, so the load-called event
        // appears twice.
        backend.failingEventPosts.set(1);

        loaded(new InterstitialAd(activity, "inter"));
        // The load-called event failed once and was sent again.
        await(() -> backend.events().contains("EVENT_TYPE_GET_HB_TOKEN_FAILED")
                && backend.events().stream().filter("AD_UNIT_ACTION_LOAD_CALLED"::equals).count() == 2);
    }
}
