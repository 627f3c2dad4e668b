package com.unity3d.mediation.ad;

import android.os.SystemClock;

import com.unity3d.mediation.EndpointConfig;
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider;
import com.unity3d.mediation.instantiationservice.InstanceInfo;
import com.unity3d.mediation.instantiationservice.InstantiationClient;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdapterSummary;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.EventSender;
import com.unity3d.mediation.tracking.v2.proto.SessionIds;
import com.unity3d.mediation.utilities.InstallationRegistry;

import java.util.UUID;

/**
 * The app session's ids, the SDK's clock, and the mapping of the backend's network names.
 */
public final class AdSessionIds {
    /**
     * The app session: one id for each process.
     */
    public static final String SESSION_ID = UUID.randomUUID().toString();

    private AdSessionIds() {
    }

    /**
     * @return The milliseconds since boot.
     */
    public static long elapsedRealtime() {
        // This clock keeps counting through deep sleep and cannot be set by the user, so durations
        // stay correct when the wall clock changes.
        return SystemClock.elapsedRealtime();
    }

    /**
     * @param startMillis A start time from {@link #elapsedRealtime()}.
     * @return The milliseconds elapsed since it.
     */
    public static long elapsedSince(long startMillis) {
        // Only valid for a start taken since the same boot. Example: a start of 10000 read again
        // at 12500 gives 2500 ms.
        return elapsedRealtime() - startMillis;
    }

    /**
     * @return The app session's id.
     */
    public static String getSessionId() {
        // This id stays the same for the life of the process; a new process gets a new one.
        return SESSION_ID;
    }

    /**
     * @return The app session's ids, as tracking events carry them.
     */
    public static SessionIds current() {
        // Builds a new message on each call. Only the app session id is set, and every other field
        // keeps its default.
        return SessionIds.newBuilder().setAppSessionId(SESSION_ID).build();
    }

    /**
     * Maps the backend's network name to the adapters' network.
     *
     * @param name The backend's name.
     * @return The network, or UNKNOWN.
     */
    public static AdNetwork toAdNetwork(Enums.AdNetworkName name) {
        // Switching on a null name throws NullPointerException.
        switch (name) {
            case ADMOB:
                return AdNetwork.ADMOB;
            case UNITY:
                return AdNetwork.UNITY;
            case FACEBOOK:
                return AdNetwork.FACEBOOK;
            case IRONSOURCE:
                return AdNetwork.IRONSOURCE;
            case VUNGLE:
                return AdNetwork.VUNGLE;
            case MOPUB:
                return AdNetwork.MOPUB;
            case ADCOLONY:
                return AdNetwork.ADCOLONY;
            case APPLOVIN:
                return AdNetwork.APPLOVIN;
            case MINTEGRAL:
                return AdNetwork.MINTEGRAL;
            case SNAPCHAT:
                return AdNetwork.SNAPCHAT;
            // Any backend name without a case here maps to UNKNOWN instead of throwing, so callers
            // must handle UNKNOWN.
            default:
                return AdNetwork.UNKNOWN;
        }
    }

    /**
     * @param name The backend's network name.
     * @return The version of the adapter registered for it, or null.
     */
    public static String getAdapterVersion(Enums.AdNetworkName name) {
        // An UNKNOWN network is looked up like any other. When no adapter is registered, the
        // method returns null instead of throwing.
        AdapterSummary summary = MediationAdaptersManager.getInfoForAdNetwork(toAdNetwork(name));
        return summary == null ? null : summary.adapterSDKVersion;
    }

    /**
     * @param name The backend's network name.
     * @return The version of the network SDK of the adapter registered for it, or null.
     */
    public static String getSdkVersion(Enums.AdNetworkName name) {
        // Same lookup as getAdapterVersion, but returns the network SDK's version instead of the
        // adapter's.
        AdapterSummary summary = MediationAdaptersManager.getInfoForAdNetwork(toAdNetwork(name));
        return summary == null ? null : summary.adNetworkSDKVersion;
    }

    /**
     * Creates the client of the mediation backend's instantiation service.
     *
     * @param endpointConfig  The backend's hosts.
     * @param eventSender     The event sender (the client keeps to its own HTTP client).
     * @param instanceInfo    This SDK instance.
     * @param adEventTracker  Receives the HTTP and parse errors.
     * @param logBodies       Whether to log the requests and responses.
     * @param registry        The installation registry.
     * @param deviceInfo      The device, whose snapshot goes with the initialization request.
     * @return The client.
     */
    public static InstantiationClient createInstantiationClient(EndpointConfig endpointConfig,
                                                                EventSender eventSender,
                                                                InstanceInfo instanceInfo,
                                                                AdEventTracker adEventTracker,
                                                                boolean logBodies,
                                                                InstallationRegistry registry,
                                                                DeviceInfoProvider deviceInfo) {
        return new InstantiationClient(endpointConfig, instanceInfo, adEventTracker, logBodies, deviceInfo);
    }
}
