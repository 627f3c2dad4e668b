/*
 * Robolectric tests of SDK initialization against MediationBackendStub. Each test shapes the
 * backend's answer or state, then calls UnityMediation.initialize. It uses await to run the main
 * looper until the listener callbacks and posted events arrive. Last, it checks the service state,
 * what StubAdNetwork received and the posts the backend recorded. Since hear appends " OFF-MAIN"
 * to callbacks heard off the main thread, an exact match such as "app complete" also shows that
 * the callback ran on the main thread.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;
import com.unity3d.mediation.stubs.MediationBackendStub;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class InitializationTest extends SdkTestHost {

    @Test
    public void initializesTheAdaptersAndAppliesTheResponse() throws Exception {
        // Consent is given before initialize so that it reaches both places the test checks: the
        // adapter's initialization consents and the consents in the protobuf initialization
        // request.
        DataPrivacy.userGaveConsent(activity, AdapterDataPrivacyLaw.GDPR, AdapterConsentStatus.GRANTED);
        // The initialization response will carry scrubPii; the SDK is then expected to store it as
        // "scrub_pii" in the DataPrivacy preferences.
        backend.scrubPii = true;
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("app"), null));
        // This listener is added after initialize, possibly while initialization still runs. The
        // await matches it with startsWith, so it may be called on any thread, while "app
        // complete" must come on the main thread.
        ServiceContainer.INSTANCE.getInitializationService().addListener(initializationListener("added"));
        // The tracking and diagnostics posts are sent asynchronously, so the await also waits for
        // both success events before the assertions read them.
        await(() -> heard.contains("app complete") && heard.stream().anyMatch(h -> h.startsWith("added complete"))
                && backend.events().contains("INITIALIZATION_ACTION_INITIALIZE_SUCCESS")
                && backend.events().contains("EVENT_TYPE_ADAPTER_INIT_SUCCESS"));

        assertEquals(InitializationState.INITIALIZED, ServiceContainer.INSTANCE.getInitializationService().getState());
        // "42" is the "app" init parameter that SdkTestHost gives the UNITY header-bidding adapter
        // in the initialization response.
        assertEquals("42", network.initializations.get(0).adapterParameters.get("app"));
        assertEquals(AdapterConsentStatus.GRANTED, network.initializations.get(0).consents.get(AdapterDataPrivacyLaw.GDPR));
        // The SDK posts the initialization request as a protobuf body, so the first body received
        // on that path is decoded back into the request.
        Sdk.InitializationRequest request = Sdk.InitializationRequest.parseFrom(backend.bodies("/v1/initialization").get(0));
        assertEquals("game-1", request.getGameId());
        assertEquals("GDPR", request.getConsents(0).getLaw());
        assertEquals("GRANTED", request.getConsents(0).getStatus());
        assertTrue(activity.getSharedPreferences(DataPrivacy.PREFERENCES, 0).getBoolean("scrub_pii", false));
        // The header-bidding adapter is registered with the timeout config.
        assertEquals(1, ((DefaultTimeoutConfig) ServiceContainer.INSTANCE.getAdapterRegistry()).bidders.size());
        // 1000 ms is the header-bidding token fetch timeout in the backend's default SDK
        // configuration.
        assertEquals(1000, ((DefaultTimeoutConfig) ServiceContainer.INSTANCE.getAdapterRegistry()).tokenTimeoutMillis.get());
        List<String> events = backend.events();
        // Checks that the called event was recorded before the success event in the backend's
        // received order.
        assertTrue(events.indexOf("INITIALIZATION_ACTION_INITIALIZE_CALLED") < events.indexOf("INITIALIZATION_ACTION_INITIALIZE_SUCCESS"));
        assertTrue(events.contains("EVENT_TYPE_MEDIATION_INIT_CALLED"));
        assertTrue(events.contains("EVENT_TYPE_ADAPTER_INIT_CALLED"));
    }

    @Test
    public void aNetworkWithoutAnAdapterIsReportedAndInitializationCompletes() {
        // VUNGLE appears in the response, but only UNITY has an adapter registered. The SDK is
        // expected to report the missing adapter and still initialize the UNITY network exactly
        // once.
        backend.addAdapter(Enums.AdNetworkName.VUNGLE, Enums.UsageType.TRADITIONAL_USAGE_TYPE, Map.of());
        initialize();
        await(() -> backend.events().contains("EVENT_TYPE_FAILED_TO_FIND_ADAPTER"));
        assertEquals(1, network.initializations.size());
    }

    @Test
    public void anUnreachableBackendFailsOnTheMainThreadAndALaterInitializeSucceeds() throws Exception {
        // The port is kept so that a new backend can listen at the same address. The SDK's
        // instantiation URL was set from backend.baseUrl before the test.
        int port = backend.server.getAddress().getPort();
        backend.close();
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("first"), null));
        // The failure must arrive on the main thread, since the exact string has no " OFF-MAIN".
        // The state must fall back to UNINITIALIZED so that a later initialize may run.
        await(() -> heard.contains("first failed NETWORK_ERROR"));
        assertEquals(InitializationState.UNINITIALIZED, ServiceContainer.INSTANCE.getInitializationService().getState());

        // A new backend on the same port makes the next initialization request succeed.
        backend = new MediationBackendStub(port);
        initialize();
        // Exactly these two entries: the first listener is not called again by the later
        // initialize.
        assertEquals(List.of("first failed NETWORK_ERROR", "app complete"), heard);
    }

    @Test
    public void diagnosticsSwitchAndRetryCountComeFromTheResponse() throws InterruptedException {
        // Turns diagnostics off and sets zero HTTP retries in the configuration the SDK receives.
        backend.sdkConfiguration = backend.sdkConfiguration.toBuilder()
                .setDiagnosticsEnabled(false).setHttpMaxNumRetries(0).build();
        initialize();
        // Diagnostics posts received up to now; none may be added after the configuration turned
        // them off.
        int diagnostics = backend.bodies("/api/v2/diagnostic").size();
        // Only the next /api/v1 post gets HTTP 500; with zero retries that post is never resent.
        backend.failingEventPosts.set(1);
        ServiceContainer.INSTANCE.getShowEventTracker().onLoadCalled("game-1", "unit", "attempt", null);
        ServiceContainer.INSTANCE.getShowEventTracker().onShowCalled("game-1", "unit", "attempt", null);
        await(() -> backend.events().contains("AD_UNIT_ACTION_SHOW_CALLED"));
        // Gives background sends time to make any resend or diagnostics post before counting.
        Thread.sleep(300);
        // The failed load-called event is not sent again, and no diagnostics event follows.
        assertEquals(1, backend.events().stream().filter("AD_UNIT_ACTION_LOAD_CALLED"::equals).count());
        assertEquals(diagnostics, backend.bodies("/api/v2/diagnostic").size());
    }

    @Test
    public void eventsWithoutTheOptionalValuesAreSent() throws Exception {
        initialize();
        // The optional attempt argument and the last argument are null.
        ServiceContainer.INSTANCE.getShowEventTracker().onLoadCalled("game-1", "unit", null, null);
        ServiceContainer.INSTANCE.getAdTracker().reportAdUnitShown("game-1", AdUnitFormat2.AD_UNIT_FORMAT_INTERSTITIAL,
                "unit", "ad", AdNetwork.UNITY, null, 0);
        await(() -> backend.events().containsAll(List.of("AD_UNIT_ACTION_LOAD_CALLED", "EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW")));
        // With no usage type supplied, the diagnostics event's info map reports
        // USAGE_TYPE_UNKNOWN.
        assertEquals("USAGE_TYPE_UNKNOWN",
                diagnostic("EVENT_TYPE_INTERSTITIAL_ADUNIT_SHOW").getEventInfoMap().get("USAGE_TYPE"));
    }

    @Test
    public void initializingAgainWhileRunningOrAfterCompletesWithoutASecondRequest() {
        // The second initialize comes while the first is still running and must complete from that
        // same run.
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("app"), null));
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("during"), null));
        await(() -> heard.contains("app complete") && heard.contains("during complete"));
        // An initialize after completion must also complete its listener.
        UnityMediation.initialize(new InitializationConfiguration(activity.getApplication(), "game-1",
                initializationListener("again"), null));
        await(() -> heard.contains("again complete"));
        // Three initialize calls, yet only one initialization request reached the backend.
        assertEquals(1, backend.bodies("/v1/initialization").size());
    }
}
