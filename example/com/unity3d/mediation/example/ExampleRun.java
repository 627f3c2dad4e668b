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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        try (MediationBackendStub backend = new MediationBackendStub()) {
            System.setProperty(HostnameStore.INSTANTIATION_URL_PROPERTY, backend.baseUrl);
            MediationAdaptersManager.register(AdNetwork.UNITY, new AdapterSummary("1.0.0", "4.2.0"),
                    new StubAdNetwork());
            backend.addAdapter(Enums.AdNetworkName.UNITY, Enums.UsageType.HEADER_BIDDING_USAGE_TYPE, Map.of());

            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            runUntil(() -> activity.printed.stream().anyMatch(line -> line.startsWith("Initialization")));

            System.out.println("[example] the stand-in backend received: " + backend.events());
        }
    }

    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
