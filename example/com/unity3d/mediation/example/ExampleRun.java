/*
 * Runs the example activity under Robolectric against a MediationBackendStub backend and a
 * StubAdNetwork adapter, then drives it through initialization, an interstitial, a rewarded ad
 * with a server-to-server redeem, and a banner refresh. Each step calls the activity and then
 * waits in runUntil for an expected line in activity.printed or a backend request. The test
 * asserts nothing; it prints the redeem body and the backend's events.
 */
package com.unity3d.mediation.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.mediation.HostnameStore;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdapterSummary;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.stubs.MediationBackendStub;
import com.unity3d.mediation.stubs.StubAdNetwork;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the example app under Robolectric (the host), against the stand-in backend and the
 * stand-in ad network, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void runExample() throws Exception {
        // Try-with-resources closes the backend when the run ends, including when a step throws.
        try (MediationBackendStub backend = new MediationBackendStub()) {
            // HostnameStore reads this property in its constructor, so it is set before the
            // activity is built and anything creates a store.
            System.setProperty(HostnameStore.INSTANTIATION_URL_PROPERTY, backend.baseUrl);
            // Registers StubAdNetwork as the adapter for AdNetwork.UNITY, so every UNITY line item
            // below loads through it.
            MediationAdaptersManager.register(AdNetwork.UNITY, new AdapterSummary("1.0.0", "4.2.0"),
                    new StubAdNetwork());
            backend.addAdapter(Enums.AdNetworkName.UNITY, Enums.UsageType.HEADER_BIDDING_USAGE_TYPE, Map.of());
            // ConfigurationConverter keeps line items in order, so the waterfall tries "no-fill",
            // whose settings carry fill=false, before "unity-1".
            backend.addAdUnit("interstitial", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL, 0, true,
                    MediationBackendStub.lineItem("no-fill", Enums.AdNetworkName.UNITY,
                            Enums.UsageType.TRADITIONAL_USAGE_TYPE, Map.of("fill", "false")),
                    MediationBackendStub.lineItem("unity-1", Enums.AdNetworkName.UNITY,
                            Enums.UsageType.HEADER_BIDDING_USAGE_TYPE, Map.of()));
            backend.addAdUnit("rewarded", AdUnitFormat2.AD_UNIT_FORMAT_REWARDED, 0, true,
                    MediationBackendStub.lineItem("unity-2", Enums.AdNetworkName.UNITY,
                            Enums.UsageType.TRADITIONAL_USAGE_TYPE, Map.of("reward", "100")));
            // The banner passes 30 where the other units pass 0, matching the 30 seconds the clock
            // is advanced before the refresh line is awaited.
            backend.addAdUnit("banner", AdUnitFormat2.AD_UNIT_FORMAT_BANNER, 30, true,
                    MediationBackendStub.lineItem("unity-3", Enums.AdNetworkName.UNITY,
                            Enums.UsageType.TRADITIONAL_USAGE_TYPE, Map.of()));

            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // setup() drives the activity through its lifecycle, but initialization finishes
            // asynchronously, so the test waits for its printed line.
            runUntil(() -> activity.printed.stream().anyMatch(line -> line.startsWith("Initialization")));

            activity.loadAndShowInterstitial("interstitial");
            // Stops on either a close line or any printed line containing "failed", so a failed
            // load does not cost the full 20-second wait.
            runUntil(() -> activity.printed.stream().anyMatch(line -> line.startsWith("Interstitial closed")
                    || line.contains("failed")));

            activity.loadAndShowRewarded("rewarded");
            runUntil(() -> backend.bodies("/api/v1/s2s/redeem").size() == 1
                    || activity.printed.stream().anyMatch(line -> line.startsWith("Rewarded") && line.contains("failed")));
            // If the wait ended on a failure line instead, the redeem list is empty and get(0)
            // throws IndexOutOfBoundsException.
            System.out.println("[example] the stand-in received the S2S redeem: "
                    + new String(backend.bodies("/api/v1/s2s/redeem").get(0), java.nio.charset.StandardCharsets.UTF_8));

            activity.loadBanner("banner");
            runUntil(() -> activity.printed.stream().anyMatch(line -> line.startsWith("Banner")));
            System.out.println("[example] 30 seconds pass");
            // Moves Robolectric's clock without real waiting; the next runUntil idles the main
            // looper so tasks due by then can run.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            runUntil(() -> activity.printed.stream().anyMatch(line -> line.startsWith("Banner refresh")));

            System.out.println("[example] the stand-in backend received: " + backend.events());
        }
    }

    /**
     * Polls up to 20 seconds of real time, idling the main looper every 10 ms. When the deadline
     * passes it returns normally, so the caller is not told whether the condition held.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs tasks posted by the step that made the condition true before the next
        // step starts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
