package com.unity3d.mediation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.mediation.ad.LoadListener;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdapterSummary;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.stubs.MediationBackendStub;
import com.unity3d.mediation.stubs.StubAdNetwork;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents.DiagnosticsEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Runs the SDK in a Robolectric app against the stand-in backend, with the stand-in network
 * registered as UNITY.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestHost {
    protected MediationBackendStub backend;
    protected StubAdNetwork network;
    protected Activity activity;
    /** What the listeners heard, with the thread each heard it on. */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /** What the running test heard and what the stand-in received, for the message of a timeout. */
    private static final AtomicReference<Supplier<String>> STATE = new AtomicReference<>();

    @Before
    public void startHost() throws Exception {
        // Clearing the container makes each test initialize a fresh SDK.
        ServiceContainer.INSTANCE = null;
        backend = new MediationBackendStub();
        // STATE is static so that the static await() can put the running test's state in its
        // timeout message.
        STATE.set(() -> "heard " + heard + ", the stand-in received " + backend.events());
        System.setProperty(HostnameStore.INSTANTIATION_URL_PROPERTY, backend.baseUrl);
        network = new StubAdNetwork();
        // StubAdNetwork is the only adapter registered, under UNITY, so line items of any other
        // network find no adapter.
        MediationAdaptersManager.register(AdNetwork.UNITY, new AdapterSummary("1.0.0", "4.2.0"), network);
        // This puts a UNITY header-bidding adapter in every initialization response.
        backend.addAdapter(Enums.AdNetworkName.UNITY, Enums.UsageType.HEADER_BIDDING_USAGE_TYPE, Map.of("app", "42"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        backend.close();
    }

    /** Records a callback with whether it came on the main thread. */
    protected void hear(String what) {
        // Callbacks may arrive on other threads while await() reads the list, which is why heard
        // is a CopyOnWriteArrayList.
        heard.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "" : " OFF-MAIN"));
    }

    protected IInitializationListener initializationListener(String name) {
        return new IInitializationListener() {
            @Override
            public void onInitializationComplete() {
                hear(name + " complete");
            }

            @Override
            public void onInitializationFailed(SdkInitializationError errorCode, String msg) {
                hear(name + " failed " + errorCode);
            }
        };
    }

    protected LoadListener loadListener(String name) {
        return new LoadListener() {
            @Override
            public void onLoaded() {
                hear(name + " loaded");
            }

            @Override
            public void onFailed(LoadError error, String message) {
                hear(name + " failed " + error);
            }
        };
    }

    /** Loads the ad, named after its ad unit, and waits until it loaded. */
    protected <T extends BaseMediationAd<?, ?, ?>> T loaded(T ad) {
        ad.load(loadListener(ad.getAdUnitId()));
        // This matches any earlier "<id> loaded", so a second ad of the same ad unit in one test
        // would return before its own load finishes.
        await(() -> heard.contains(ad.getAdUnitId() + " loaded"));
        return ad;
    }

    /** The first diagnostics event of the type that the stand-in received. */
    protected DiagnosticsEvent diagnostic(String type) throws Exception {
        // Bodies come in the order received, so this returns the earliest match.
        for (byte[] body : backend.bodies("/api/v2/diagnostic")) {
            DiagnosticsEvent event = DiagnosticsEvent.parseFrom(body);
            if (event.getEventType().name().equals(type)) {
                return event;
            }
        }
        throw new AssertionError("no " + type + " in " + backend.events());
    }

    protected void initialize() {
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("app"), null));
        // The initialization's own success event is sent after the app hears it; let it land too.
        await(() -> heard.contains("app complete")
                && backend.events().contains("INITIALIZATION_ACTION_INITIALIZE_SUCCESS"));
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; " + STATE.get().get());
            }
            // Robolectric keeps the main looper paused, so callbacks posted to it only run when it
            // is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets HTTP and SDK background threads make progress between
                // checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs tasks posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
